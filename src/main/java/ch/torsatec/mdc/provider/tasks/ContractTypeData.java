/*
 * Builds a contract type from one cursor row plus related provider data, setting every field in
 * the constructor. The constructor reads columns in PROJECTION order, decodes ordinals, flags and
 * a comma-separated add-on list. It then loads the type's configuration rows into a ConfigSet
 * sorted by priority, which may supply the third-party label. When a position template is set, it
 * checks that product's configuration for a required valuation entry to set isAssessment. The
 * getters return what the constructor computed.
 */
package ch.torsatec.mdc.provider.tasks;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import ch.torsatec.common.mdcinterface.AddOn;
import ch.torsatec.common.mdcinterface.CalcRule;
import ch.torsatec.common.mdcinterface.ConfigEditor;
import ch.torsatec.common.mdcinterface.ContractTypeType;
import ch.torsatec.common.mdcinterface.InventoryBookings;
import ch.torsatec.common.mdcinterface.Need;
import ch.torsatec.common.mdcinterface.ReportType;
import ch.torsatec.mdc.provider.config.Configuration;
import ch.torsatec.mdc.provider.products.Products;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

public final class ContractTypeData {
	/**
	 * Projection used to query with {@link ContentProvider#query(Uri, String[], String, String[], String)}
	 */
	@SuppressWarnings("hiding")
	protected static final String[] PROJECTION = new String[] {
		"serverId",
		"productClassificationId",
		"clientGroupId",
		"thirdpartyGroupId",
		"thirdpartyLabel",
		"relatedProductClassificationId",
		"sticky",
		"orderGroupId",
		"canCreateOrder",
		"name",
		"calculationRule",
		"productClassificationAutoId",
		"transferToStore",
		"reportType",
		"orderingPriority",
		"backdatingDays",
		"relatedProdCustSpec",
		"canCreateRelatedProduct",
		"copyOrderPositions",
		"extendedProductClassificationId",
		"positionTemplateId",
		"shortenedPositionCreation",
		"addOns",
		"contractTypeType"
	};
	
	private final String contractTypeId;
	private final String productClassificationId;
	private final String clientGroupId;
	private final String thirdPartyGroupId;
	/**
	 * Not final, because the constructor may replace the column value with the label of the
	 * THIRDPARTY config entry.
	 */
	private String thirdPartyLabel;
	private final String relatedProductClassificationId;
	private final boolean sticky;
	private final String orderGroupId;
	private final boolean canCreateOrder;
	private final String name;
	private final CalcRule calculationRule;
	private final String productClassificationAutoId;
	private final InventoryBookings inventoryBookings;
	private final ReportType reportType;
	/**
	 * Filled from the comma-separated addOns column; getAddOns returns this same set.
	 */
	private final Set<AddOn> addOns = new HashSet<AddOn>();
	private final short orderingPriority;
	private final Uri contractTypeUri;
	private final ConfigSet configData;
	private final Integer backdatingDays;
	private final boolean relatedProductIsCustomerSpecific;
	private final boolean canCreateRelatedProduct;
	private final String positionTemplateId;
	private final String extendedProductClassificationId;
	private final boolean copyOrderPositions;
	/**
	 * Stays false unless a position template exists and its product has a required valuation
	 * config entry.
	 */
	private boolean isAssessement = false;
	private final boolean shortenedPositionCreation;
	private final ContractTypeType contractTypeType;
	
	/**
	 * Construct a single ContractType
	 * @param c
	 */
	protected ContractTypeData(Cursor c, ContentResolver cr) {
		// i advances after every column whether or not it was null, so it always equals the
		// PROJECTION index. The separate i++ lines keep isNull and getString on the same column.
		int i=0;
		contractTypeId = c.getString(i++);
		productClassificationId = c.isNull(i) ? null : c.getString(i);
		i++;
		clientGroupId = c.isNull(i) ? null : c.getString(i);
		i++;
		thirdPartyGroupId = c.isNull(i) ? null : c.getString(i);
		i++;
		thirdPartyLabel = c.isNull(i) ? null : c.getString(i);
		i++;
		relatedProductClassificationId = c.isNull(i) ? null : c.getString(i);
		i++;
		sticky = c.isNull(i) ? false : c.getInt(i) == 1;
		i++;
		orderGroupId = c.isNull(i) ? null : c.getString(i);
		i++;
		canCreateOrder = c.isNull(i) ? false : c.getInt(i) == 1;
		i++;
		name = c.getString(i);
		i++;
		// A null calculation rule means NO_RULE and a null inventory column means NONE. reportType
		// has no null check, and an out-of-range ordinal throws.
		calculationRule = c.isNull(i) ? CalcRule.NO_RULE: CalcRule.values()[c.getInt(i)];
		i++;
		productClassificationAutoId = c.isNull(i) ? null : c.getString(i);
		i++;
		inventoryBookings = c.isNull(i) ? InventoryBookings.NONE : InventoryBookings.values()[c.getInt(i)];
		i++;
		reportType = ReportType.values()[c.getInt(i)];
		i++;
		orderingPriority = c.isNull(i) ? 0 : c.getShort(i);
		i++;
		// Built from column 0 (serverId) rather than from i, so its place among the reads does not
		// matter.
		contractTypeUri = Uri.withAppendedPath(Configuration.ContractType.CONTENT_URI, c.getString(0));
		backdatingDays = c.isNull(i) ? null : c.getInt(i);
		i++;
		relatedProductIsCustomerSpecific = c.isNull(i) ? false : c.getInt(i) == 1;
		i++;
		canCreateRelatedProduct = c.isNull(i) ? false : c.getInt(i) == 1;
		i++;
		copyOrderPositions =  c.isNull(i) ? false : c.getInt(i) == 1;
		i++;
		extendedProductClassificationId = c.isNull(i) ? null : c.getString(i);
		i++;
		positionTemplateId = c.isNull(i) ? null : c.getString(i);
		i++;
		shortenedPositionCreation = c.isNull(i) ? false : c.getInt(i) == 1;
		i++;
		// For example, "1,x,3" adds AddOn.get(1) and AddOn.get(3) and skips "x". Parts are not
		// trimmed, so " 3" also fails parseShort and is skipped.
		if (!c.isNull(i)) {
			String[] split = c.getString(i).split("\\,");
			for (int k = 0; k < split.length; k++) {
				try {
					addOns.add(AddOn.get(Short.parseShort(split[k])));
				} catch (NumberFormatException e) {
					/* ignore */
				}
			}
		}
		i++;
		// A null column gives DELIVERY_ADVICE; otherwise the stored short is mapped through
		// fromCode, not by ordinal.
		contractTypeType = c.isNull(i) ? ContractTypeType.DELIVERY_ADVICE : ContractTypeType.fromCode(c.getShort(i));

		Uri configUri = Configuration.ConfigContractType.contentUri(contractTypeUri);
		Cursor ccc = null;
		try {
			ccc = cr.query(configUri, ConfigData.PROJECTION, null, null, null);
			// The array is sized by getCount, so each row fills one slot in cursor order.
			ConfigData[] cfgData = new ConfigData[ccc.getCount()];
			int n = 0;
			while (ccc.moveToNext()) {
				cfgData[n++] = new ConfigData(configUri, ccc);
			}
			// Sorts by ascending priority. Arrays.sort on objects is stable, so equal priorities
			// keep cursor order, which decides which duplicate wins inside ConfigSet.
			Arrays.sort(cfgData, new Comparator<ConfigData>() {
				@Override
				public int compare(ConfigData lhs, ConfigData rhs) {
					if (lhs.getPriority() < rhs.getPriority()) {
						return -1;
					} else if (lhs.getPriority() > rhs.getPriority()) {
						return 1;
					}
					return 0;
				}
			});
			
			configData = new ConfigSet(cfgData);
			
			// Applies only to types with a third-party group: a THIRDPARTY editor entry with a
			// non-null label overrides the column label. Otherwise the column value stays.
			if (thirdPartyGroupId != null) {
				ConfigData cd = configData.getWithEditor(ConfigEditor.THIRDPARTY);
				if (cd != null) {
					if (cd.getLabel() != null) {
						thirdPartyLabel = cd.getLabel();
					}
				}
			}
		} finally {
			// Close errors are swallowed, so cleanup does not mask an exception from the query.
			try {ccc.close(); } catch (Exception e) {}
		}
		
		if (positionTemplateId != null) {
			Cursor qc = null;
			try {
				// The template id is used as a product uri segment. The query looks for any row
				// with configType "valuation" whose need equals the REQUIRED ordinal, because need
				// is stored as an ordinal.
				Uri prodId = Uri.withAppendedPath(Products.Product.CONTENT_URI, positionTemplateId);
				Uri configUri2 = Products.ConfigProduct.contentUri(prodId);
				qc = cr.query(configUri2, new String[] {
						"_id"
					},
					"configType = ? AND need = ?",
					new String[] {
						"valuation", 
						Integer.toString(Need.REQUIRED.ordinal())
					}, null);
				// One matching row is enough to mark the contract type as an assessment.
				isAssessement = qc.moveToNext();
			} catch (SQLException e) {
				isAssessement = false;
			} finally {
				try {qc.close(); } catch (Exception e) {}
			}
		}
	}

	/**
	 * @return the contractTypeId
	 */
	public String getContractTypeId() {
		return contractTypeId;
	}

	/**
	 * @return the productClassificationId
	 */
	public String getProductClassificationId() {
		return productClassificationId;
	}
	
	/**
	 * @return the extendedProductClassificationId
	 */
	public String getExtendedProductClassificationId() {
		return extendedProductClassificationId;
	}
	
	public String getProductClassificationAutoId() {
		return productClassificationAutoId;
	}
	
	/**
	 * @return the clientGroupId
	 */
	public String getClientGroupId() {
		return clientGroupId;
	}

	/**
	 * @return the thirdPartyGroupId
	 */
	public String getThirdPartyGroupId() {
		return thirdPartyGroupId;
	}

	
	
	
	public String getThirdPartyLabel() {
		return thirdPartyLabel;
	}

	/**
	 * @return the relatedProductClassificationId
	 */
	public String getRelatedProductClassificationId() {
		return relatedProductClassificationId;
	}

	public boolean isCopyOrderPositions() {
		return copyOrderPositions;
	}
	
	/**
	 * @return the sticky
	 */
	public boolean isSticky() {
		return sticky;
	}
	
	public boolean isShortenedPositionCreation() {
		return shortenedPositionCreation;
	}

	/**
	 * @return the orderGroupId
	 */
	public String getOrderGroupId() {
		return orderGroupId;
	}

	/**
	 * @return the canCreateOrder
	 */
	public boolean isCanCreateOrder() {
		return canCreateOrder;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the rule
	 */
	public CalcRule getCalculationRule() {
		return calculationRule;
	}

	/**
	 * @return the inventoryBookings
	 */
	public InventoryBookings getInventoryBookings() {
		return inventoryBookings;
	}

	/**
	 * @return the reportType
	 */
	public ReportType getReportType() {
		return reportType;
	}

	/**
	 * @return the orderingPriority
	 */
	public short getOrderingPriority() {
		return orderingPriority;
	}

	public ConfigSet getConfigValues() {
		return configData;
	}
	
	
	public Uri getUri() {
		return contractTypeUri;
	}

	public Integer getBackdatingDays() {
		return backdatingDays;
	}
	
	/**
	 * @return the canCreateRelatedProduct
	 */
	public boolean isCanCreateRelatedProduct() {
		return canCreateRelatedProduct;
	}
	
	
	public String getPositionTemplateId() {
		return positionTemplateId;
	}
	
	public boolean isRelatedProductIsCustomerSpecific() {
		return relatedProductIsCustomerSpecific;
	}
	
	public ContractTypeType getContractTypeType() {
		return contractTypeType;
	}
	
	public Set<AddOn> getAddOns() {
		return addOns;
	}
	
	public boolean isAssessment() {
		return isAssessement;
	}
}
