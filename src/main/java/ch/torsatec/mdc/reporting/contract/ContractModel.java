/*
 * Keeps the contract list's state: the active filter, the selected contract, the business record
 * and the available contract types. Filters come in two kinds chosen by report type, and both are
 * read from and written to a Bundle under fixed keys. updateFilter replaces the filter when the
 * report type changes and otherwise updates it in place, reporting whether anything changed. The
 * filterAll choice is stored in the "reportingPreferences" shared preferences so later default
 * filters start from it.
 */
package ch.torsatec.mdc.reporting.contract;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import ch.torsatec.common.mdcinterface.ReportType;
import ch.torsatec.mdc.common.util.Strings;
import ch.torsatec.mdc.provider.tasks.ContractTypeData;
import ch.torsatec.mdc.provider.tasks.LoadBusinessTask;
import ch.torsatec.mdc.provider.tasks.LoadContractTask;

import java.util.Date;

class ContractModel {
	private static final String TAG = ContractModel.class.getSimpleName();
	
	private Filter filter = null;
	private LoadContractTask.ContractData selectedContract = null;
	private LoadBusinessTask.BusinessData business = null;
	private ContractTypeData[] availableTypes = null;

	protected Filter getFilter() {
		return filter;
	}

	/**
	 * The report type is read as an enum ordinal; a missing key gives 0, the first ReportType
	 * constant, and an out-of-range value throws. A new filter always counts as changed, even if
	 * its content matches the old one.
	 */
	protected boolean updateFilter(Bundle filterData, Context context) {
		boolean changed = true;
		final ReportType type = ReportType.values()[filterData.getInt("reportType")];
		if (filter == null || type != filter.getReportType()) {
			filter = getDefaultFilter(type, context);
			// The value returned by update is ignored here, because a replaced filter is always
			// reported as changed.
			filter.update(filterData);		
		} else {
			if (filterData.containsKey("filterAll")) {
				// filterAll is persisted only when the report type stays the same. After a type
				// change, the stored value only seeds the default filter.
				context.getSharedPreferences("reportingPreferences", Context.MODE_PRIVATE).edit().putBoolean("filterAll", filterData.getBoolean("filterAll")).apply();
			}
			changed = filter.update(filterData);
		}
		Log.d(TAG, "Filter updated: " + filter.asBundle().toString());
		return changed;
	}

	/**
	 * Both transportation report types get a TransportationFilter tagged with that type. Every
	 * other type gets a StandardFilter whose filterAll comes from preferences (default true), or
	 * is true when there is no context.
	 */
	protected Filter getDefaultFilter(final ReportType type, Context context) {
		Filter f;
		switch (type) {
		case TRANSPORTATION_LOAD:
		case TRANSPORTATION_UNLOAD:
			f = new TransportationFilter();
			((TransportationFilter) f).reportType = type;
			break;

		default:
			if (context != null) {
				SharedPreferences preferences = context.getSharedPreferences("reportingPreferences", Context.MODE_PRIVATE);
				f = new StandardFilter(preferences.getBoolean("filterAll", true));
			} else {
				f = new StandardFilter(true);
			}
			break;
		}
		Log.d(TAG, "return DefaultFilter: " + f.asBundle().toString());
		return f;
	}
	
	protected LoadContractTask.ContractData getSelectedContract() {
		return selectedContract;
	}

	protected void setSelectedContract(LoadContractTask.ContractData selectedContract) {
		this.selectedContract = selectedContract;
	}	

	protected LoadBusinessTask.BusinessData getBusiness() {
		return business;
	}

	protected void setBusiness(LoadBusinessTask.BusinessData business) {
		this.business = business;
	}	

	protected ContractTypeData[] getAvailableTypes() {
		return availableTypes;
	}

	protected void setAvailableTypes(ContractTypeData[] contractTypes) {
		this.availableTypes = contractTypes;
	}

	/**
	 * update applies a bundle and returns true if the filter changed. asBundle writes the keys
	 * update reads, plus "$title" entries that are only read for display.
	 */
	protected abstract static class Filter {
		protected abstract boolean update(Bundle filterData);

		protected abstract Bundle asBundle();
		
		protected abstract ReportType getReportType();

	}
	
	protected static class StandardFilter extends Filter {
		private Date date = new Date();	// current date 
		private boolean filterAll = true;
		private String contractTypeId = null;
		private String contractTypeName = null;

		StandardFilter(Bundle filterData) {
			update(filterData);
		}

		StandardFilter(boolean filterAll) {
			this.filterAll = filterAll;
		}

		@Override
		protected boolean update(Bundle filterData) {
			boolean unchanged = true;
			// A missing filterAll keeps the current value, while a missing date becomes time 0
			// because getLong defaults to 0.
			boolean newFilterAll = filterData.getBoolean("filterAll", filterAll);
			Date newDate = new Date(filterData.getLong("date"));
			String newContractTypeId = filterData.getString("contractTypeId");
			String newContractTypeName = filterData.getString("contractTypeName");
			
			// The type name is not compared. A bundle that differs only in contractTypeName
			// neither replaces the stored name nor reports a change.
			if (newFilterAll != filterAll
				|| !newDate.equals(date)
				|| !Strings.eq(newContractTypeId, contractTypeId)) {
				unchanged = false;
				filterAll = newFilterAll;
				date = newDate;
				contractTypeId = newContractTypeId;
				contractTypeName = newContractTypeName;
			}
			
			return !unchanged;
		}

		protected Date getDate() {
			return date;
		}

		protected void setDate(Date date) {
			this.date = date;
		}

		protected boolean isFilterAll() {
			return filterAll;
		}

		protected void setFilterAll(boolean filterAll) {
			this.filterAll = filterAll;
		}

		protected String getContractTypeId() {
			return contractTypeId;
		}

		protected String getContractTypeName() {
			return contractTypeName;
		}

		protected void setContractType(String contractTypeId, String contractTypeName) {
			this.contractTypeId = contractTypeId;
			this.contractTypeName = contractTypeName;
		}

		@Override
		protected Bundle asBundle() {
			Bundle d = new Bundle();
			// Always records STANDARD, which matches getReportType below.
			d.putInt("reportType", ReportType.STANDARD.ordinal());
			d.putBoolean("filterAll", filterAll);
			d.putLong("date", date.getTime());
			d.putString("date$title", date.toString());
			d.putString("contractTypeId", contractTypeId);
			d.putString("contractTypeName", contractTypeName);
			return d;
		}

		@Override
		protected ReportType getReportType() {
			return ReportType.STANDARD;
		}
	}

	protected enum FilterOn {
		OPEN, DAY, GROUP
	}

	protected static class TransportationFilter extends Filter {
		private String transportationGroupId = null;
		private String transportationGroupName = null;
		private boolean transportationGroupClosed = false;
		/**
		 * A new transportation filter shows open contracts until a bundle or setter changes it.
		 */
		private FilterOn filterOn = FilterOn.OPEN;
		private Date date = new Date();
		private ReportType reportType = ReportType.TRANSPORTATION_LOAD;

		TransportationFilter() {
		}

		TransportationFilter(Bundle filterData) {
			update(filterData);
		}

		@Override
		protected boolean update(Bundle filterData) {
			boolean unchanged = true;
			// The report type is overwritten every time and is not part of the change check, so a
			// type-only difference returns false.
			reportType = ReportType.values()[filterData.getInt("reportType")];
			Date newDate = new Date(filterData.getLong("date"));
			String newGroupId = filterData.getString("transportationGroupId");
			String newGroupName = filterData.getString("transportationGroupName");
			boolean newGroupClosed = filterData.getBoolean("transportationGroupClosed");
			// A missing filterOn gives ordinal 0, which is OPEN; a value outside the enum throws.
			FilterOn newFilterOn = FilterOn.values()[filterData.getInt("filterOn")];
			
			// All five fields must match to count as unchanged; any single difference replaces all
			// five at once.
			if (newDate.equals(date)
				&& Strings.eq(newGroupId, transportationGroupId)
				&& newGroupClosed == transportationGroupClosed
				&& Strings.eq(transportationGroupName, newGroupName)
				&& newFilterOn == filterOn) {
				unchanged = true;
			} else {
				unchanged = false;
				date = newDate;
				transportationGroupId = newGroupId;
				transportationGroupName = newGroupName;
				transportationGroupClosed = newGroupClosed;
				filterOn = newFilterOn;
			}
			
			return !unchanged;
		}
		
		protected FilterOn getFilterOn() {
			return filterOn;
		}

		protected void setFilterOn(FilterOn filterOn) {
			this.filterOn = filterOn;
		}

		protected Date getDate() {
			return date;
		}

		protected void setDate(Date date) {
			this.date = date;
		}

		protected String getTransportationGroupId() {
			return transportationGroupId;
		}

		protected String getTransportationGroupName() {
			return transportationGroupName;
		}

		protected boolean isTransportationGroupClosed() {
			return transportationGroupClosed;
		}

		protected void setTransportationGroup(String groupId, String groupName, boolean closed) {
			transportationGroupId = groupId;
			transportationGroupName = groupName;
			transportationGroupClosed = closed;
		}

		@Override
		protected Bundle asBundle() {
			Bundle d = new Bundle();
			d.putInt("reportType", reportType.ordinal());
			d.putString("transportationGroupId", transportationGroupId);
			d.putString("transportationGroupName", transportationGroupName);
			d.putBoolean("transportationGroupClosed", transportationGroupClosed);
			// Stored as an ordinal, so reordering FilterOn or ReportType changes how existing
			// bundles are read back.
			d.putInt("filterOn", filterOn.ordinal());
			d.putString("filterOn$title", filterOn.name());
			d.putLong("date", date.getTime());
			d.putString("date$title", date.toString());
			return d;
		}

		@Override
		protected ReportType getReportType() {
			return reportType;
		}

		protected void setTransportationGroupName(String transportationGroupName) {
			this.transportationGroupName = transportationGroupName;
		}

		protected void setTransportationGroupClosed(boolean transportationGroupClosed) {
			this.transportationGroupClosed = transportationGroupClosed;
		}

	}

}
