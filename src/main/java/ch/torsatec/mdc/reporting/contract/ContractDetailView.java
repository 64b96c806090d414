/*
 * Builds and refreshes the detail screen for one contract as rows inside a LinearLayout. On the
 * first accepted refresh it creates a set of fixed system fields, plus one editor for each visible
 * config value. It sorts them by a priority tag and adds them to the contractGrid container. Each
 * field creator also registers an UpdateHandler that copies values from ContractData into its
 * view, and every later refresh only runs those handlers. User edits flow the other way, from
 * widget listeners to ContractDetailController calls. Callers must call init before refresh, and
 * clear to drop all views and handlers so the next refresh rebuilds them.
 */
package ch.torsatec.mdc.reporting.contract;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import ch.torsatec.common.mdcinterface.CalcRule;
import ch.torsatec.common.mdcinterface.ConfigEditor;
import ch.torsatec.common.mdcinterface.DataType;
import ch.torsatec.common.mdcinterface.Need;
import ch.torsatec.common.mdcinterface.ReportType;
import ch.torsatec.mdc.common.keyboard.MdcKeyboard;
import ch.torsatec.mdc.common.settings.Preferences;
import ch.torsatec.mdc.common.util.Files;
import ch.torsatec.mdc.common.widget.MdcEditText;
import ch.torsatec.mdc.common.widget.MdcStandardText;
import ch.torsatec.mdc.provider.contacts.Contacts;
import ch.torsatec.mdc.provider.contracts.Contracts.Contract.ContractState;
import ch.torsatec.mdc.provider.contracts.Contracts.Contract.SyncState;
import ch.torsatec.mdc.provider.tasks.ConfigData;
import ch.torsatec.mdc.provider.tasks.ContractTypeData;
import ch.torsatec.mdc.provider.tasks.LoadContractTask.ContractData;
import ch.torsatec.mdc.provider.tasks.LoadContractTask.PictureData;
import ch.torsatec.mdc.provider.tasks.MediaData;
import ch.torsatec.mdc.reporting.R;
import ch.torsatec.mdc.reporting.views.BooleanFld;
import ch.torsatec.mdc.reporting.views.ClickableTextWithLabel;
import ch.torsatec.mdc.reporting.views.ContractAmounts;
import ch.torsatec.mdc.reporting.views.DateWithLabel;
import ch.torsatec.mdc.reporting.views.DurationCalculation;
import ch.torsatec.mdc.reporting.views.EditTextWithLabel;
import ch.torsatec.mdc.reporting.views.LocationFld;
import ch.torsatec.mdc.reporting.views.Medias;
import ch.torsatec.mdc.reporting.views.NumericWide;
import ch.torsatec.mdc.reporting.views.SpinnerNoLabel;
import ch.torsatec.mdc.reporting.views.SpinnerWithLabel;
import ch.torsatec.mdc.reporting.views.TextNoLabel;
import ch.torsatec.mdc.reporting.views.TextWithLabel;
import ch.torsatec.mdc.reporting.views.Thumbnails;
import ch.torsatec.mdc.reporting.views.Warning;
import ch.torsatec.mdc.reporting.views.WorkTime1;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Besides contractId, the creation flags and small caches inside some handlers, the view keeps no
 * contract state of its own. The handlers in updateHandlers hold the views they fill and read
 * every value from the ContractData handed to refresh, so the same views can show a newer load of
 * the contract without being rebuilt.
 */
public class ContractDetailView extends LinearLayout {

	static final NumberFormat INTEGER_FORMAT;
	static final NumberFormat DECIMAL_FORMAT;
	/**
	 * Regex input patterns for plain number fields; the _M variants also accept a leading minus.
	 * The integer masks allow up to ten digits. The decimal masks allow up to eight integer digits
	 * and up to three after the point, which matches the three fraction digits DECIMAL_FORMAT
	 * writes.
	 */
	static final String INPUT_MASK_DECIMAL = "^?\\d{0,8}(\\.\\d{0,3})?$";
	static final String INPUT_MASK_DECIMAL_M = "^-?\\d{0,8}(\\.\\d{0,3})?$";
	static final String INPUT_MASK_INTEGER = "^\\d{0,10}$";
	static final String INPUT_MASK_INTEGER_M = "^-?\\d{0,10}$";
	/**
	 * Sort keys stored under R.id.tag_prio for the system fields; lower values sort first.
	 * Config-driven fields carry their own priorities and interleave with these. For example, a
	 * config with priority 250 lands between the contract date (200) and the partner (300). The
	 * sync warning at 10 precedes every other system field, and comment, medias and images at
	 * 20000 and above follow any field with a lower value.
	 */
	private static final short PRIO_RESOURCE = 700;
	private static final short PRIO_REPORTER = 800;
	private static final short PRIO_RELATEDPRODUCT = 600;
	private static final short PRIO_THIRDPARTY = 500;
	private static final short PRIO_ORDER = 400;
	private static final short PRIO_PARTNER = 300;
	private static final short PRIO_CONTRACTDATE = 200;
	private static final short PRIO_CONTRACTTYPE = 100;
	private static final short PRIO_AMOUNTS = 1000;
	private static final short PRIO_COMMENT = 20000;
	private static final short PRIO_MEDIAS = 21000;
	private static final short PRIO_IMAGES = 22000;
	private static final short PRIO_SYNC_WARNING = 10;
	/**
	 * Shared formatter for the contract date: two-digit day, two-digit month and four-digit year,
	 * then hours on a 24-hour clock and minutes.
	 */
	final static DateFormat TIME_FORMAT = new SimpleDateFormat("dd.MM.yyyy HH:mm");
	static {
		// Both formats group digits by three and use the default locale's separator symbols.
		// DECIMAL_FORMAT keeps up to three fraction digits and drops trailing zeros, so with
		// English symbols 1234.5 formats as 1,234.5 and 2.0 as 2. INTEGER_FORMAT writes no
		// fraction part.
		DECIMAL_FORMAT = new DecimalFormat("##,###,##0.###;-##,###,##0.###");
		INTEGER_FORMAT = new DecimalFormat("#,###,###,##0;-#,###,###,##0");
	}

	private static final String TAG = "ContractDetailView";
	/**
	 * Name tags for the system fields. Config-driven fields store their config type under the same
	 * R.id.tag_name key instead, and the equipment field stores the plain string equipment.
	 */
	private static final String NAME_COMMENT = "--comment";
	private static final String NAME_RELATEDPRODUCT = "--relatedproduct";
	private static final String NAME_REPORTER = "--reporter";
	private static final String NAME_AMOUNTS = "--amounts";
	private static final String NAME_MEDIAS = "--images";
	private static final String NAME_IMAGES = "--medias";
	private static final String NAME_THIRDPARTY = "--thirdparty";
	private static final String NAME_ORDER = "--order";
	private static final String NAME_PARTNER = "--partner";
	private static final String NAME_CONTRACTDATE = "--contractDate";
	private static final String NAME_CONTRACTTYPE = "--contractType";
	private static final String NAME_SYNC_WARNING = "--syncWarning";
	/**
	 * Set at the end of the first accepted refresh and reset by clear. While it is false, refresh
	 * builds the child views and registers this view with the keyboard.
	 */
	private boolean isInitialized = false;
	ViewGroup contractGrid;
	ContractDetailController controller;
	MdcKeyboard keyboard;
	/**
	 * Filled while the child views are built, usually one handler per field. refresh runs all of
	 * them in insertion order, and only clear empties the list.
	 */
	private final List<UpdateHandler> updateHandlers = new ArrayList<UpdateHandler>();
	/**
	 * Server id of the contract whose data refresh accepts. It holds the placeholder *** after a
	 * null refresh or reInit(null), so refresh then skips data whose server id differs from it.
	 */
	private String contractId;

	/**
	 * Guards for editors that cover several configs. The first config of a group builds one
	 * composite view and sets the flag, and later configs of that group get null. clear resets the
	 * flags so a rebuild can create the composites again.
	 */
	private boolean worktime1FieldsCreated = false;
	private boolean durationCalcFieldsCreated = false;
	private boolean durationCalc2FieldsCreated = false;

	/**
	 * Every constructor sets this to false, so each widget constructor that takes this flag
	 * receives false.
	 */
	private final boolean useFullscreenLayouts;

	public ContractDetailView(Context context) {
		super(context);
		useFullscreenLayouts = false;
	}

	public ContractDetailView(Context context, AttributeSet attrs) {
		super(context, attrs);
		useFullscreenLayouts = false;
	}

	public ContractDetailView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		useFullscreenLayouts = false;
	}

	/**
	 * Must run before refresh or clear, since both use the grid, controller and keyboard stored
	 * here. The grid is looked up among this layout's children, so they must already be inflated;
	 * findViewById returns null otherwise.
	 */
	protected void init(String contractId, ContractDetailController controller, MdcKeyboard keyboard) {
		Log.d(TAG, "init new view for contract " + contractId);
		this.contractId = contractId;
		this.controller = controller;
		this.keyboard = keyboard;
		contractGrid = (ViewGroup) findViewById(R.id.contractDetail);
	}

	/**
	 * Changes only which contract is accepted. Views, handlers and the initialized flag stay, so
	 * the next refresh for the new id reuses the existing fields and just reruns their handlers. A
	 * null id maps to the placeholder, and refreshes carrying a real server id are then ignored.
	 */
	protected void reInit(String newContractId) {
		this.contractId = newContractId != null ? newContractId : "***";
	}

	/**
	 * Undoes what the first refresh set up: the keyboard registration, the controller listeners
	 * added by the stopwatch and counter fields, the handler list and all grid children. With the
	 * flags reset, the next matching refresh rebuilds every field from scratch.
	 */
	protected void clear() {
		keyboard.unregisterView(this);
		controller.clearUpdateListeners();
		isInitialized = false;
		updateHandlers.clear();
		contractGrid.removeAllViews();
		worktime1FieldsCreated = false;
		durationCalcFieldsCreated = false;
		durationCalc2FieldsCreated = false;
	}

	/**
	 * Pushes one loaded ContractData into the screen. A null argument hides the grid and sets the
	 * placeholder id. Data for another server id is dropped with a warning, so a result for an
	 * earlier contract cannot overwrite the fields of the current one.
	 */
	protected void refresh(ContractData contractData) {
		if (contractData == null) {
			Log.d(TAG, "contractData was null");
			contractGrid.setVisibility(View.INVISIBLE);
			contractId = "***";
			return;
		}
		if (!contractData.getServerId().equals(contractId)) {
			Log.w(TAG, "refresh for different contract");
			return;
		}
		contractGrid.setVisibility(View.VISIBLE);
		Log.d(TAG, "refresh details " + contractData.getContractUri());
		// Field creators append to updateHandlers, so the views must be built before the handler
		// loop below; otherwise new fields would stay empty until the next refresh.
		if (!isInitialized) {
			for (View view : createChildViews(contractData)) {
				contractGrid.addView(view);
			}
		}
		final ContractTypeData contractType = contractData.getContractType();
		// Editing is allowed only for OPEN or READY contracts that have a contract type and whose
		// sync state is not REJECTED. For example, an OPEN contract with REJECTED sync gives
		// closed = true, so every field is shown read-only.
		boolean editAllowed = (contractData.getContractState() == ContractState.OPEN || contractData.getContractState() == ContractState.READY)
				&& contractData.getSyncState() != SyncState.REJECTED && contractType != null;
		// Each handler copies its part of contractData into its view. closed is the inverse of
		// editAllowed, and most handlers OR it with the field's own READONLY need to get the
		// read-only state.
		for (UpdateHandler updateHandler : updateHandlers) {
			updateHandler.handleUpdate(contractData, !editAllowed);
		}
		// Keyboard registration and first focus happen once per build, after the handlers have
		// filled the fields; clear undoes the registration.
		if (!isInitialized) {
			keyboard.registerAdditionalView(this);
			keyboard.setFocusToFirst();
			isInitialized = true;
		}
	}

	/**
	 * Builds the system fields first, then one editor for each config whose Need for the report
	 * type is not HIDDEN, choosing the builder by ConfigEditor. Builders that return null are
	 * logged and skipped, and the finished list is sorted by its priority tags.
	 */
	private Collection<View> createChildViews(final ContractData contractData) {
		final ReportType reportType = contractData.getContractType().getReportType();
		final List<View> list = new ArrayList<View>();
		list.addAll(createSystemFields(contractData));
		for (final ConfigData configData : contractData.getConfigValues().getAll()) {
			Log.d(TAG, configData.toString());
			if (configData.getNeed(reportType) != Need.HIDDEN) {
				View editor = null;
				switch (configData.getConfigEditor()) {
				// These editor kinds all get the plain typed editor. The stopwatch duration and
				// the counter count are edited here as standard fields, while their DETAILS
				// configs get the clickable companion fields built below.
				case INTERVAL_BEGIN:
				case INTERVAL_END:
				case COUNTER1_COUNT:
				case STOPWATCH1_DURATION:
				case STANDARD:
					editor = createStandardEditor(contractData, configData, reportType);
					break;
				case STANDARD_NO_LABEL:
					editor = createStandardEditorNoLabel(configData, reportType);
					break;
				// These builders look up their partner config themselves and return null when it
				// is missing or has the wrong data type or unit.
				case STOPWATCH1_DETAILS:
					editor = createStopWatch1(contractData, reportType);
					break;
				case COUNTER1_DETAILS:
					editor = createCounter1(contractData, reportType);
					break;
				case TEXT_ORDERDEFAULT:
					editor = createOrderdefaultTextField(configData, reportType, contractData);
					break;
				case TEXT:
					editor = createTextField(configData, reportType, contractData.getContractType().getName());
					break;
				case TEXT_SIMPLE:
					editor = createSimpleTextField(configData, reportType, contractData.getContractType().getName());
					break;
				case EMPLOYEE:
					editor = createEmployeeField(configData, reportType);
					break;
				case EMPLOYEE_PARTNER:
					editor = createEmployeeOfPartnerField(contractData.getPartnerId(), configData, reportType);
					break;
				case SORT_FIELD:
					editor = createSortField(configData, reportType);
					break;
				case NUMERIC_WIDE:
					editor = createNumericWideField(configData, reportType);
					break;
				case LOCATION:
					editor = createLocationField(configData, reportType);
					break;
				// All six worktime editors map to one composite. Only the first one met builds it;
				// the others get null through worktime1FieldsCreated and are logged as having no
				// editor. Both duration-calculation groups below behave the same way.
				case WORKTIME1_START1:
				case WORKTIME1_END1:
				case WORKTIME1_START2:
				case WORKTIME1_END2:
				case WORKTIME1_BREAK:
				case WORKTIME1_QUANTITY:
					editor = createWorktimeFields(contractData, reportType);
					break;
				case DURATIONCALC_DURATION:
				case DURATIONCALC_START:
				case DURATIONCALC_END:
					editor = createDurationCalcFields(contractData, reportType);
					break;
				case DURATIONCALC2_DURATION:
				case DURATIONCALC2_START:
				case DURATIONCALC2_END:
					editor = createDurationCalc2Fields(contractData, reportType);
					break;
				// ConfigEditor values without a case, such as STANDARD_COMMENT, which
				// createSystemFields handles, get no editor here.
				default:
					break;
				}
				if (editor != null) {
					list.add(editor);
				} else {
					Log.d(TAG, "no editor created for " + configData.toString());
				}
			}
		}
		// order all fields by their priority tag
		Collections.sort(list, new Comparator<View>() {

			@Override
			public int compare(View lhs, View rhs) {
				// Every view in the list must carry a Short under tag_prio, or the cast fails.
				// Collections.sort is stable, so views with equal priorities keep their insertion
				// order: system fields before config fields, and configs in the order getAll
				// returned them.
				return ((Short) lhs.getTag(R.id.tag_prio)).compareTo(((Short) rhs.getTag(R.id.tag_prio)));
			}
		});
		return list;
	}

	/**
	 * Wide numeric entry that stores the typed text as the config value without parsing it, and
	 * shows the stored value cast to String. The label falls back to the config type when the
	 * config has none.
	 */
	private View createNumericWideField(final ConfigData configData, final ReportType reportType) {
		final NumericWide field = new NumericWide(getContext());
		field.setLabel(configData.getLabel() != null ? configData.getLabel() : configData.getConfigType());
		field.setTag(R.id.tag_prio, configData.getPriority());
		// Focus priority is the config priority times ten plus 500000, so priority 250 gives
		// 502500. The duration and worktime composites use priority times ten without the offset,
		// which gives them far lower values.
		field.setFocusPrio(configData.getPriority() * 10 + 500000);
		field.setTag(R.id.tag_name, configData.getConfigType());
		field.setInputMask(configData.getInputMask());
		field.setOnTextChangedListener((view, s) -> controller.updateConfigValue(configData.getConfigType(), configData.getDataType(),
				configData.getUri(), configData.getConfigEditor(), s.toString()));
		final UpdateHandler updateHandler = new UpdateHandler() {
			@Override
			public void handleUpdate(ContractData contractData, boolean closed) {
				String value = (String) contractData.getConfigValues().getWithType(configData.getConfigType()).getValue();
				field.setText(value, configData.getNeed(reportType) == Need.READONLY || closed);
			}
		};
		updateHandlers.add(updateHandler);
		return field;
	}

	/**
	 * Employee chooser shown as clickable text. A click goes to the controller together with the
	 * field's read-only state. The stored value is an employee id, which the handler turns into a
	 * display name. Configs whose data type is not STRING get no field.
	 */
	private View createEmployeeField(final ConfigData cfg, final ReportType reportType) {
		if (cfg.getDataType() != DataType.STRING) {
			return null;
		}
		final ClickableTextWithLabel field = new ClickableTextWithLabel(getContext(), useFullscreenLayouts);
		field.setLabel(cfg.getLabel());
		field.setTag(R.id.tag_prio, cfg.getPriority());
		field.setTag(R.id.tag_name, cfg.getConfigType());
		field.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				controller.employeeClick(cfg.getConfigType(), field.isReadOnly());
			}
		});
		final Need need = cfg.getNeed(reportType);
		final UpdateHandler updateHandler = new UpdateHandler() {
			// Caches the last id and its display name, so a refresh with an unchanged id skips the
			// Contacts lookup. For example, id A followed by A again costs one lookup, and a
			// following B costs a second.
			private String lastId = null;
			private String lastName = null;

			@Override
			public void handleUpdate(ContractData contractData, boolean closed) {
				String id = (String) contractData.getConfigValues().getWithType(cfg.getConfigType()).getValue();
				// A null id clears the text. lastId then becomes null, so the next non-null id
				// always triggers a fresh lookup.
				if (id == null) {
					field.setText(null, need == Need.READONLY || closed);
				} else if (!id.equals(lastId)) {
					lastName = Contacts.getDisplayName(id, getContext());
					field.setText(lastName, need == Need.READONLY || closed);
				} else {
					field.setText(lastName, need == Need.READONLY || closed);
				}
				lastId = id;
			}
		};
		updateHandlers.add(updateHandler);
		return field;
	}

	/**
	 * Spinner of the employees that belong to the contract's partner, built with a label when the
	 * config has one and without a label otherwise. Both variants behave alike: a selection writes
	 * the chosen value, and a partner change clears the stored value and reloads the options.
	 */
	private View createEmployeeOfPartnerField(String partnerId, final ConfigData cfg, final ReportType reportType) {
		if (cfg.getDataType() != DataType.STRING) {
			return null;
		}
		final Need need = cfg.getNeed(reportType);
		// Options are loaded here once for the partner at build time; the handler below loads them
		// for any later partner.
		final Map<String, Object> employees = Contacts.getEmployees(partnerId, getContext());
		final Map<String, Object> valueMap = buildEmployeeValueMap(employees);
		// single field component
		if (cfg.getLabel() != null) {
			final SpinnerWithLabel field = new SpinnerWithLabel(getContext(), valueMap, cfg.getDataType(), useFullscreenLayouts);
			field.setLabel(cfg.getLabel());
			field.setTag(R.id.tag_prio, cfg.getPriority());
			field.setTag(R.id.tag_name, cfg.getConfigType());
			field.setOnItemSelectedListener(new SpinnerWithLabel.OnItemSelectedListener() {
				@Override
				public void onItemSelected(Object val) {
					// The blank option carries the string NULL, which is written as null, so
					// choosing it clears the stored employee.
					controller.updateConfigValue(cfg.getConfigType(), cfg.getDataType(), cfg.getUri(), cfg.getConfigEditor(), val == null || val.equals("NULL") ? null : val);
				}
			});

			// Remembers which partner the options were loaded for. It starts with the partner of
			// the first load, so the first refresh normally takes the else branch and just shows
			// the stored value.
			class UH implements UpdateHandler {
				private String lastPartnerId;

				UH(String lastPartnerId) {
					this.lastPartnerId = lastPartnerId;
				}

				@Override
				public void handleUpdate(ContractData contractData, boolean closed) {
					// Null-safe comparison of the remembered and current partner ids. On a change,
					// the stored employee is cleared through the controller and the options are
					// rebuilt, but no value is set in this pass; the next refresh shows whatever
					// is stored by then.
					if (lastPartnerId == null ? contractData.getPartnerId() != null : !lastPartnerId.equals(contractData.getPartnerId())) {
						// partner changed
						controller.updateConfigValue(cfg.getConfigType(), cfg.getDataType(), cfg.getUri(), cfg.getConfigEditor(), null);
						final Map<String, Object> employees = Contacts.getEmployees(contractData.getPartnerId(), getContext());
						final Map<String, Object> valueMap = buildEmployeeValueMap(employees);
						field.updateValueMap(valueMap);
						lastPartnerId = contractData.getPartnerId();
					} else {
						field.setValue(contractData.getConfigValues().getWithType(cfg.getConfigType()).getValue(), need == Need.READONLY || closed);
					}
				}

			}
			final UpdateHandler updateHandler = new UH(partnerId);
			updateHandlers.add(updateHandler);
			return field;
		} else {
			// single field component
			final SpinnerNoLabel field = new SpinnerNoLabel(getContext(), valueMap, cfg.getDataType());
			field.setTag(R.id.tag_prio, cfg.getPriority());
			field.setTag(R.id.tag_name, cfg.getConfigType());
			field.setOnItemSelectedListener(new SpinnerNoLabel.OnItemSelectedListener() {
				@Override
				public void onItemSelected(Object val) {
					controller.updateConfigValue(cfg.getConfigType(), cfg.getDataType(), cfg.getUri(), cfg.getConfigEditor(), val == null || val.equals("NULL") ? null : val);
				}
			});

			class UH implements UpdateHandler {
				private String lastPartnerId;

				UH(String lastPartnerId) {
					this.lastPartnerId = lastPartnerId;
				}

				@Override
				public void handleUpdate(ContractData contractData, boolean closed) {
					if (lastPartnerId == null ? contractData.getPartnerId() != null : !lastPartnerId.equals(contractData.getPartnerId())) {
						// partner changed
						controller.updateConfigValue(cfg.getConfigType(), cfg.getDataType(), cfg.getUri(), cfg.getConfigEditor(), null);
						final Map<String, Object> employees = Contacts.getEmployees(contractData.getPartnerId(), getContext());
						final Map<String, Object> valueMap = buildEmployeeValueMap(employees);
						field.updateValueMap(valueMap);
						lastPartnerId = contractData.getPartnerId();
					} else {
						field.setValue(contractData.getConfigValues().getWithType(cfg.getConfigType()).getValue(), need == Need.READONLY || closed);
					}
				}

			}
			final UpdateHandler updateHandler = new UH(partnerId);
			updateHandlers.add(updateHandler);
			return field;

		}
	}

	/**
	 * Copies the employees into a TreeMap, so the options come sorted by key. It then adds a
	 * single-space key mapped to NULL as the empty choice. A space sorts before any key that
	 * starts with a letter or digit, and an existing single-space key would be replaced by this
	 * entry.
	 */
	private static Map<String, Object> buildEmployeeValueMap(final Map<String, Object> employees) {
		TreeMap<String, Object> tm = new TreeMap<String, Object>(employees);
		tm.put(" ", "NULL");
		return tm;
	}

	/**
	 * Clickable summary text for the stopwatch. It needs the STRING details config and a DECIMAL
	 * duration config that has a unit; otherwise no field is made. A tap on a writable field
	 * clears keyboard focus and hands control to the controller's stopwatch action.
	 */
	private View createStopWatch1(final ContractData contractData, final ReportType reportType) {
		final ConfigData cfgDetails = contractData.getConfigValues().getWithEditor(ConfigEditor.STOPWATCH1_DETAILS);
		final ConfigData cfgDuration = contractData.getConfigValues().getWithEditor(ConfigEditor.STOPWATCH1_DURATION);
		if (cfgDetails == null || cfgDetails.getDataType() != DataType.STRING || cfgDuration == null || cfgDuration.getDataType() != DataType.DECIMAL
				|| cfgDuration.getUom() == null) {
			Log.w(TAG, "invalid or missing field for stopwatch");
			return null;
		}

		final ClickableTextWithLabel field = new ClickableTextWithLabel(getContext(), useFullscreenLayouts);
		field.setLabel(cfgDetails.getLabel());
		field.setTag(R.id.tag_prio, cfgDetails.getPriority());
		field.setTag(R.id.tag_name, cfgDetails.getConfigType());
		field.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!field.isReadOnly()) {
					keyboard.clearFocus();
					controller.stopWatch1Click();
				}
			}
		});

		final UpdateHandler updateHandler = new UpdateHandler() {
			@Override
			public void handleUpdate(ContractData contractData, boolean closed) {
				String value = (String) contractData.getConfigValues().getWithType(cfgDetails.getConfigType()).getValue();
				field.setText(value, cfgDetails.getNeed(reportType) == Need.READONLY || closed);
			}
		};
		updateHandlers.add(updateHandler);
		// This listener is registered with the controller rather than in updateHandlers, and clear
		// removes it through clearUpdateListeners. Whenever the controller reports a change to a
		// STOPWATCH1_DURATION config, the details are cleared.
		controller.addUpdateListener(new ContractDetailController.UpdateListener() {

			@Override
			public void onFieldUpdated(String configType, ConfigEditor configEditor, Object value) {
				if (configEditor == ConfigEditor.STOPWATCH1_DURATION) {
					// reset details
					field.setText(null, field.isReadOnly());
					ContentValues contentValues = new ContentValues();
					contentValues.putNull("stringValue");

					// Writes null into the stringValue column of the details config's row through
					// the content resolver, so the cleared details are also stored, not only
					// shown.
					getContext().getContentResolver().update(cfgDetails.getUri(), contentValues, null, null);
				}
			}
		});
		return field;
	}

	/**
	 * Counter counterpart of createStopWatch1. The details must be STRING and the count must be
	 * INTEGER with a unit, and any reported change to the count clears the details on screen and
	 * in storage. It passes the second clickable layout instead of the fullscreen flag.
	 */
	private View createCounter1(final ContractData contractData, final ReportType reportType) {
		final ConfigData cfgDetails = contractData.getConfigValues().getWithEditor(ConfigEditor.COUNTER1_DETAILS);
		final ConfigData cfgCount = contractData.getConfigValues().getWithEditor(ConfigEditor.COUNTER1_COUNT);
		if (cfgDetails == null || cfgDetails.getDataType() != DataType.STRING || cfgCount == null || cfgCount.getDataType() != DataType.INTEGER
				|| cfgCount.getUom() == null) {
			Log.w(TAG, "invalid or missing field for counter");
			return null;
		}

		final ClickableTextWithLabel field = new ClickableTextWithLabel(getContext(), R.layout.fld_clickable_text_with_label2);
		field.setLabel(cfgDetails.getLabel());
		field.setTag(R.id.tag_prio, cfgDetails.getPriority());
		field.setTag(R.id.tag_name, cfgDetails.getConfigType());
		field.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!field.isReadOnly()) {
					keyboard.clearFocus();
					controller.counter1Click();
				}
			}
		});

		final UpdateHandler updateHandler = new UpdateHandler() {
			@Override
			public void handleUpdate(ContractData contractData, boolean closed) {
				String value = (String) contractData.getConfigValues().getWithType(cfgDetails.getConfigType()).getValue();
				field.setText(value, cfgDetails.getNeed(reportType) == Need.READONLY || closed);
			}
		};
		updateHandlers.add(updateHandler);
		controller.addUpdateListener(new ContractDetailController.UpdateListener() {

			@Override
			public void onFieldUpdated(String configType, ConfigEditor configEditor, Object value) {
				if (configEditor == ConfigEditor.COUNTER1_COUNT) {
					// reset details
					field.setText(null, field.isReadOnly());
					ContentValues contentValues = new ContentValues();
					contentValues.putNull("stringValue");
					getContext().getContentResolver().update(cfgDetails.getUri(), contentValues, null, null);
				}
			}
		});
		return field;
	}

	/**
	 * Text whose editing is delegated: a click on a writable field asks the controller to edit
	 * this config's text, and the handler shows the stored String.
	 */
	private View createTextField(final ConfigData cfg, final ReportType reportType, final String contractTypeName) {
		if (cfg.getDataType() != DataType.STRING) {
			return null;
		}
		final ClickableTextWithLabel field = new ClickableTextWithLabel(getContext(), R.layout.fld_clickable_text_with_label);
		field.setLabel(cfg.getLabel());
		field.setTag(R.id.tag_prio, cfg.getPriority());
		field.setTag(R.id.tag_name, cfg.getConfigType());
		field.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!field.isReadOnly()) {
					controller.textFieldClick(cfg.getConfigType());
				}
			}
		});
		final Need need = cfg.getNeed(reportType);
		final UpdateHandler updateHandler = new UpdateHandler() {
			@Override
			public void handleUpdate(ContractData contractData, boolean closed) {
				String text = (String) contractData.getConfigValues().getWithType(cfg.getConfigType()).getValue();
				field.setText(text, need == Need.READONLY || closed);
			}
		};
		updateHandlers.add(updateHandler);
		return field;
	}

	/**
	 * Inline text editor. Every text change is written straight back as the config's String value,
	 * with null passed when the widget reports no text. The contract type name goes to the widget
	 * constructor.
	 */
	private View createSimpleTextField(final ConfigData cfg, final ReportType reportType, final String contractTypeName) {
		if (cfg.getDataType() != DataType.STRING) {
			return null;
		}
		final EditTextWithLabel field = new EditTextWithLabel(getContext(), contractTypeName, useFullscreenLayouts);
		field.setLabel(cfg.getLabel() != null ? cfg.getLabel() : cfg.getConfigType());
		field.setTag(R.id.tag_prio, cfg.getPriority());
		field.setTag(R.id.tag_name, cfg.getConfigType());
		field.setOnTextChangedListener(new MdcStandardText.OnTextChangedListener() {
			@Override
			public void onTextChanged(View view, CharSequence s) {
				controller.updateConfigValue(cfg.getConfigType(), cfg.getDataType(), cfg.getUri(), cfg.getConfigEditor(), s != null ? s.toString() : null);
			}
		});
		final Need need = cfg.getNeed(reportType);
		final UpdateHandler updateHandler = new UpdateHandler() {
			@Override
			public void handleUpdate(ContractData contractData, boolean closed) {
				String text = (String) contractData.getConfigValues().getWithType(cfg.getConfigType()).getValue();
				if (text != null) {
					field.setText(text, need == Need.READONLY || closed);
				} else {
					field.setText(null, need == Need.READONLY || closed);
				}
			}
		};
		updateHandlers.add(updateHandler);
		return field;
	}

	/**
	 * Works like createTextField, but when the config has no stored text it shows the content of
	 * the order's first text/plain media whose name equals the config label.
	 */
	private View createOrderdefaultTextField(final ConfigData cfg, final ReportType reportType, final ContractData contract) {
		if (cfg.getDataType() != DataType.STRING) {
			return null;
		}
		final ClickableTextWithLabel field = new ClickableTextWithLabel(getContext(), R.layout.fld_clickable_text_with_label);
		field.setLabel(cfg.getLabel());
		field.setTag(R.id.tag_prio, cfg.getPriority());
		field.setTag(R.id.tag_name, cfg.getConfigType());
		field.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!field.isReadOnly()) {
					controller.orderdefaultTextFieldClick(cfg.getConfigType());
				}
			}
		});
		final Need need = cfg.getNeed(reportType);
		final UpdateHandler updateHandler = new UpdateHandler() {
			@Override
			public void handleUpdate(ContractData contractData, boolean closed) {
				String text = (String) contractData.getConfigValues().getWithType(cfg.getConfigType()).getValue();
				// With no stored text, the order medias are searched on every refresh and the
				// matching one is read. If none matches, setText is not called, so the field keeps
				// its previous text and read-only state.
				if (text == null) {
					for (MediaData media : contract.getOrderMedias()) {
						if ("text/plain".equals(media.getMimeType()) && cfg.getLabel().equals(media.getName())) {
							String content;
							try {
								content = Files.getStringFromInputStream(getContext().getContentResolver().openInputStream(media.getUri()));
							} catch (Exception e) {
								Log.w(TAG, "could not read media content", e);
								// A read failure shows ??? rather than an empty field.
								content = "???";
							}
							field.setText(content, need == Need.READONLY || closed);
							break;
						}
					}
				} else {
					field.setText(text, need == Need.READONLY || closed);
				}
			}
		};
		updateHandlers.add(updateHandler);
		return field;
	}

	/**
	 * Location picker. The selected String is written as the config value, and refresh pushes the
	 * stored value back into the picker.
	 */
	private View createLocationField(final ConfigData cfg, final ReportType reportType) {
		if (cfg.getDataType() != DataType.STRING) {
			return null;
		}
		final LocationFld field = new LocationFld(getContext());
		field.setLabel(cfg.getLabel() != null ? cfg.getLabel() : cfg.getConfigType());
		field.setTag(R.id.tag_prio, cfg.getPriority());
		field.setTag(R.id.tag_name, cfg.getConfigType());
		field.setOnItemSelectedListener(new LocationFld.OnItemSelectedListener() {

			@Override
			public void onItemSelected(String val) {
				controller.updateConfigValue(cfg.getConfigType(), cfg.getDataType(), cfg.getUri(), cfg.getConfigEditor(), val);
			}
		});
		final Need need = cfg.getNeed(reportType);
		final UpdateHandler updateHandler = new UpdateHandler() {
			@Override
			public void handleUpdate(ContractData contractData, boolean closed) {
				String value = (String) contractData.getConfigValues().getWithType(cfg.getConfigType()).getValue();
				field.setValue(value, need == Need.READONLY || closed);
			}
		};
		updateHandlers.add(updateHandler);
		return field;
	}

	/**
	 * Field for the contract's sort key, which the code reads from the contract itself rather than
	 * from the config values. Edits go to controller.updateSortKey, and refreshes read getSortKey.
	 */
	private TextWithLabel createSortField(final ConfigData configData, final ReportType reportType) {
		final TextWithLabel field = new TextWithLabel(getContext(), useFullscreenLayouts);
		final Need need = configData.getNeed(reportType);
		field.setLabel(configData.getLabel() != null ? configData.getLabel() : configData.getConfigType());
		field.setTag(R.id.tag_prio, configData.getPriority());
		field.setFocusPrio(configData.getPriority() * 10 + 500000);
		field.setTag(R.id.tag_name, configData.getConfigType());
		field.setOnTextChangedListener(new MdcEditText.OnTextChangedListener() {
			@Override
			public void onTextChanged(View view, CharSequence s) {
				controller.updateSortKey(s.toString());
			}
		});
		final UpdateHandler updateHandler = new UpdateHandler() {
			@Override
			public void handleUpdate(ContractData contractData, boolean closed) {
				String text = contractData.getSortKey();
				field.setText(text, need == Need.READONLY);
			}
		};
		updateHandlers.add(updateHandler);
		return field;
	}

	/**
	 * One composite editor for start, end and duration. All three configs must exist, or nothing
	 * is shown. The flag is set before that check, so when a config is missing, the other members
	 * of the group do not retry.
	 */
	private View createDurationCalcFields(final ContractData contractData, final ReportType reportType) {
		if (durationCalcFieldsCreated) {
			return null;
		}
		durationCalcFieldsCreated = true;
		final ConfigData cfgStart = contractData.getConfigValues().getWithEditor(ConfigEditor.DURATIONCALC_START);
		final ConfigData cfgEnd = contractData.getConfigValues().getWithEditor(ConfigEditor.DURATIONCALC_END);
		final ConfigData cfgDuration = contractData.getConfigValues().getWithEditor(ConfigEditor.DURATIONCALC_DURATION);
		if (cfgStart == null || cfgEnd == null || cfgDuration == null) {
			Log.w(TAG, "missing field for durationCalc");
			return null;
		}
		final DurationCalculation field;
		field = new DurationCalculation(getContext(), contractData.getContractDate());
		field.setTag(R.id.tag_prio, cfgDuration.getPriority());
		// Focus priority is the duration config's priority times ten, so 300 gives 3000, without
		// the 500000 offset that plain fields add.
		field.setFocusPrio(cfgDuration.getPriority() * 10);
		field.setTag(R.id.tag_name, cfgDuration.getConfigType());
		field.setLabels(cfgStart.getLabel(), cfgEnd.getLabel(), cfgDuration.getLabel());
		field.setChangeListener(new DurationCalculation.ChangeListener() {
			@Override
			public void onValuesChanged(Date start, Date end, Double duration) {
				// Any change sends start, end and duration together with their three config URIs
				// in one controller call.
				controller.durationParamsChanged(start, cfgStart.getUri(), end, cfgEnd.getUri(), duration, cfgDuration.getUri());
			}
		});

		final UpdateHandler updateHandler = new UpdateHandler() {
			@Override
			public void handleUpdate(ContractData contractData, boolean closed) {
				// The configs are looked up again in each new ContractData, because values arrive
				// with each load. The configs captured above supply only labels, priority and
				// URIs.
				final ConfigData cfgStart = contractData.getConfigValues().getWithEditor(ConfigEditor.DURATIONCALC_START);
				final ConfigData cfgEnd = contractData.getConfigValues().getWithEditor(ConfigEditor.DURATIONCALC_END);
				final ConfigData cfgDuration = contractData.getConfigValues().getWithEditor(ConfigEditor.DURATIONCALC_DURATION);
				field.setValues((Date) cfgStart.getValue(), cfgStart.getNeed(reportType) == Need.READONLY || closed, (Date) cfgEnd.getValue(), cfgEnd.getNeed(reportType)
						== Need.READONLY || closed, (Double) cfgDuration.getValue(), cfgDuration.getNeed(reportType) == Need.READONLY || closed);
			}
		};
		updateHandlers.add(updateHandler);
		return field;
	}

	/**
	 * Second, independent duration group with the same structure, keyed by the DURATIONCALC2
	 * editors and guarded by its own creation flag.
	 */
	private View createDurationCalc2Fields(final ContractData contractData, final ReportType reportType) {
		if (durationCalc2FieldsCreated) {
			return null;
		}
		durationCalc2FieldsCreated = true;
		final ConfigData cfgStart = contractData.getConfigValues().getWithEditor(ConfigEditor.DURATIONCALC2_START);
		final ConfigData cfgEnd = contractData.getConfigValues().getWithEditor(ConfigEditor.DURATIONCALC2_END);
		final ConfigData cfgDuration = contractData.getConfigValues().getWithEditor(ConfigEditor.DURATIONCALC2_DURATION);
		if (cfgStart == null || cfgEnd == null || cfgDuration == null) {
			Log.w(TAG, "missing field for durationCalc2");
			return null;
		}
		final DurationCalculation field;
		field = new DurationCalculation(getContext(), contractData.getContractDate());
		field.setTag(R.id.tag_prio, cfgDuration.getPriority());
		field.setFocusPrio(cfgDuration.getPriority() * 10);
		field.setTag(R.id.tag_name, cfgDuration.getConfigType());
		field.setLabels(cfgStart.getLabel(), cfgEnd.getLabel(), cfgDuration.getLabel());
		field.setChangeListener(new DurationCalculation.ChangeListener() {
			@Override
			public void onValuesChanged(Date start, Date end, Double duration) {
				controller.durationParamsChanged(start, cfgStart.getUri(), end, cfgEnd.getUri(), duration, cfgDuration.getUri());
			}
		});

		final UpdateHandler updateHandler = new UpdateHandler() {
			@Override
			public void handleUpdate(ContractData contractData, boolean closed) {
				final ConfigData cfgStart = contractData.getConfigValues().getWithEditor(ConfigEditor.DURATIONCALC2_START);
				final ConfigData cfgEnd = contractData.getConfigValues().getWithEditor(ConfigEditor.DURATIONCALC2_END);
				final ConfigData cfgDuration = contractData.getConfigValues().getWithEditor(ConfigEditor.DURATIONCALC2_DURATION);
				field.setValues((Date) cfgStart.getValue(), cfgStart.getNeed(reportType) == Need.READONLY || closed, (Date) cfgEnd.getValue(), cfgEnd.getNeed(reportType)
						== Need.READONLY || closed, (Double) cfgDuration.getValue(), cfgDuration.getNeed(reportType) == Need.READONLY || closed);
			}
		};
		updateHandlers.add(updateHandler);
		return field;
	}

	/**
	 * Composite for two work intervals, an optional break and a quantity. The start and end of
	 * both intervals and the quantity are required, while the break config may be missing.
	 */
	private View createWorktimeFields(final ContractData contractData, final ReportType reportType) {
		if (worktime1FieldsCreated) {
			return null;
		}
		worktime1FieldsCreated = true;
		final ConfigData cfgStart1 = contractData.getConfigValues().getWithEditor(ConfigEditor.WORKTIME1_START1);
		final ConfigData cfgEnd1 = contractData.getConfigValues().getWithEditor(ConfigEditor.WORKTIME1_END1);
		final ConfigData cfgStart2 = contractData.getConfigValues().getWithEditor(ConfigEditor.WORKTIME1_START2);
		final ConfigData cfgEnd2 = contractData.getConfigValues().getWithEditor(ConfigEditor.WORKTIME1_END2);
		final ConfigData cfgBreak = contractData.getConfigValues().getWithEditor(ConfigEditor.WORKTIME1_BREAK);
		final ConfigData cfgQuantity = contractData.getConfigValues().getWithEditor(ConfigEditor.WORKTIME1_QUANTITY);
		if (cfgStart1 == null || cfgEnd1 == null || cfgStart2 == null || cfgEnd2 == null || cfgQuantity == null) {
			Log.w(TAG, "missing field for worktime1");
			return null;
		}
		// The break config's value map, when there is one, goes to the widget; without a break
		// config the widget gets null. Priority and name tag come from the first start config.
		final WorkTime1 field = new WorkTime1(getContext(), contractData.getContractDate(), cfgBreak != null ? cfgBreak.getValueMap() : null);
		field.setTag(R.id.tag_prio, cfgStart1.getPriority());
		field.setFocusPrio(cfgStart1.getPriority() * 10);
		field.setTag(R.id.tag_name, cfgStart1.getConfigType());
		field.setLabels(cfgStart1.getLabel(), cfgStart2.getLabel(), cfgBreak != null ? cfgBreak.getLabel() : null, cfgQuantity.getLabel());
		field.setChangeListener(new WorkTime1.ChangeListener() {

			@Override
			public void onValuesChanged(Date start1, Date end1, Date start2, Date end2, Integer breakMinutes, Double quantity) {
				// Passes all six values with their URIs; with no break config, the break URI is
				// null.
				controller.worktimeParamsChanged(start1, cfgStart1.getUri(), end1, cfgEnd1.getUri(), start2, cfgStart2.getUri(), end2, cfgEnd2.getUri(), breakMinutes,
						cfgBreak != null ? cfgBreak.getUri() : null, quantity, cfgQuantity.getUri());
			}
		});

		final UpdateHandler updateHandler = new UpdateHandler() {
			@Override
			public void handleUpdate(ContractData contractData, boolean closed) {
				final ConfigData cfgStart1 = contractData.getConfigValues().getWithEditor(ConfigEditor.WORKTIME1_START1);
				final ConfigData cfgEnd1 = contractData.getConfigValues().getWithEditor(ConfigEditor.WORKTIME1_END1);
				final ConfigData cfgStart2 = contractData.getConfigValues().getWithEditor(ConfigEditor.WORKTIME1_START2);
				final ConfigData cfgEnd2 = contractData.getConfigValues().getWithEditor(ConfigEditor.WORKTIME1_END2);
				final ConfigData cfgBreak = contractData.getConfigValues().getWithEditor(ConfigEditor.WORKTIME1_BREAK);
				final ConfigData cfgQuantity = contractData.getConfigValues().getWithEditor(ConfigEditor.WORKTIME1_QUANTITY);
				// Without a break config, the break value is null and its read-only flag is forced
				// to true, whatever the closed state.
				field.setValues((Date) cfgStart1.getValue(), cfgStart1.getNeed(reportType) == Need.READONLY || closed, (Date) cfgEnd1.getValue(),
						cfgEnd1.getNeed(reportType) == Need.READONLY || closed, (Date) cfgStart2.getValue(), cfgStart2.getNeed(reportType) == Need.READONLY || closed,
						(Date) cfgEnd2.getValue(), cfgEnd2.getNeed(reportType) == Need.READONLY || closed, cfgBreak != null ? (Integer) cfgBreak.getValue() : null,
						cfgBreak == null || cfgBreak.getNeed(reportType) == Need.READONLY || closed, (Double) cfgQuantity.getValue(),
						cfgQuantity.getNeed(reportType) == Need.READONLY || closed);
			}
		};
		updateHandlers.add(updateHandler);
		return field;
	}

	/**
	 * Builds the fields that every contract gets, or that depend on the contract type or linked
	 * resource rather than on a single config value. Each gets a fixed priority and name tag, and
	 * most register a handler. Optional fields are created only when the type or contract has the
	 * matching setting, and that choice holds until clear.
	 */
	private List<View> createSystemFields(final ContractData contractData) {
		List<View> list = new ArrayList<View>();

		// synchronization warning
		final Warning warning;
		warning = new Warning(getContext());
		warning.setMessage(R.string.warn_sync_rejected);
		// Priority 10 sorts the warning ahead of the other system fields. It starts hidden, and
		// its handler shows it only while the sync state is REJECTED.
		warning.setTag(R.id.tag_prio, PRIO_SYNC_WARNING);
		warning.setTag(R.id.tag_name, NAME_SYNC_WARNING);
		list.add(warning);
		warning.setVisibility(View.GONE);

		final UpdateHandler contractDateHandler = new UpdateHandler() {
			@Override
			public void handleUpdate(ContractData contractData, boolean closed) {
				if (contractData.getSyncState() == SyncState.REJECTED) {
					warning.setVisibility(View.VISIBLE);
				} else {
					warning.setVisibility(View.GONE);
				}
			}
		};
		updateHandlers.add(contractDateHandler);

		// contract type
		final TextWithLabel contractType;
		contractType = new TextWithLabel(getContext(), useFullscreenLayouts);
		contractType.setLabel(R.string.label_contractType);
		contractType.setTag(R.id.tag_prio, PRIO_CONTRACTTYPE);
		contractType.setFocusPrio(PRIO_CONTRACTTYPE * 10 + 500000);
		contractType.setTag(R.id.tag_name, NAME_CONTRACTTYPE);
		final UpdateHandler contractTypeHandler = new UpdateHandler() {
			@Override
			public void handleUpdate(ContractData contractData, boolean closed) {
				String textVal = "???";
				if (contractData.getContractType() != null) {
					// Route positions show the route name in place of the type name, and with no
					// contract type the text is ???. The field is always set read-only.
					if (contractData.getContractType().getReportType() == ReportType.ROUTE_POSITION) {
						textVal = contractData.getRouteName();
					} else {
						textVal = contractData.getContractType().getName();
					}
				}
				contractType.setText(textVal, true);
			}
		};
		updateHandlers.add(contractTypeHandler);
		list.add(contractType);

		// contract date/time
		final TextWithLabel contractDate;
		contractDate = new TextWithLabel(getContext(), useFullscreenLayouts);
		contractDate.setLabel(R.string.label_contractdate);
		contractDate.setTag(R.id.tag_prio, PRIO_CONTRACTDATE);
		contractDate.setFocusPrio(PRIO_CONTRACTDATE * 10 + 500000);
		contractDate.setTag(R.id.tag_name, NAME_CONTRACTDATE);
		final UpdateHandler contractDateHandler2 = new UpdateHandler() {
			@Override
			public void handleUpdate(ContractData contractData, boolean closed) {
				// Always set read-only; the value is formatted with TIME_FORMAT.
				String textVal = TIME_FORMAT.format(contractData.getContractDate());
				contractDate.setText(textVal, true);
			}
		};
		updateHandlers.add(contractDateHandler2);
		list.add(contractDate);

		// partner
		final ClickableTextWithLabel partner;
		partner = new ClickableTextWithLabel(getContext(), useFullscreenLayouts);
		partner.setLabel(R.string.label_customer);
		partner.setTag(R.id.tag_prio, PRIO_PARTNER);
		partner.setTag(R.id.tag_name, NAME_PARTNER);
		partner.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				controller.clientClick(partner.isReadOnly());
			}
		});
		final UpdateHandler partnerHandler = new UpdateHandler() {
			@Override
			public void handleUpdate(ContractData contractData, boolean closed) {
				// The customer becomes read-only when the contract is closed, when an order is
				// linked, or for the ANIMAL_WEIGHTING report type. A click still reaches the
				// controller together with that state.
				partner.setText(contractData.getPartnerName(), closed || contractData.getOrderId() != null || contractData.getContractType().getReportType() == ReportType.ANIMAL_WEIGHTING);
			}
		};
		updateHandlers.add(partnerHandler);
		list.add(partner);

		// orders
		if (contractData.getContractType().getOrderGroupId() != null) {
			// Shown only for contract types with an order group. Its text is always set with
			// read-only true, and a click hands that state to the controller.
			final ClickableTextWithLabel order;
			order = new ClickableTextWithLabel(getContext(), useFullscreenLayouts);
			order.setLabel(R.string.label_order);
			order.setTag(R.id.tag_prio, PRIO_ORDER);
			order.setTag(R.id.tag_name, NAME_ORDER);
			order.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					controller.orderClick(order.isReadOnly());
				}
			});
			final UpdateHandler orderHandler = new UpdateHandler() {
				@Override
				public void handleUpdate(ContractData contractData, boolean closed) {
					order.setText(contractData.getOrderName(), true);
				}
			};
			updateHandlers.add(orderHandler);
			list.add(order);
		}

		if (contractData.getContractType().getThirdPartyGroupId() != null) {
			final ClickableTextWithLabel thirdParty;
			thirdParty = new ClickableTextWithLabel(getContext(), useFullscreenLayouts);
			thirdParty.setLabel(contractData.getContractType().getThirdPartyLabel());
			thirdParty.setTag(R.id.tag_prio, PRIO_THIRDPARTY);
			thirdParty.setTag(R.id.tag_name, NAME_THIRDPARTY);
			thirdParty.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					controller.thirdPartyClick(thirdParty.isReadOnly());
				}
			});
			final UpdateHandler thirdPartyHandler = new UpdateHandler() {
				@Override
				public void handleUpdate(ContractData contractData, boolean closed) {
					thirdParty.setText(contractData.getCarrierName(), closed);
				}
			};
			updateHandlers.add(thirdPartyHandler);
			list.add(thirdParty);
		}

		// The related product field appears only when a classification is set and the type has no
		// order group, so it never appears together with the order field.
		if (contractData.getContractType().getRelatedProductClassificationId() != null
				&& contractData.getContractType().getOrderGroupId() == null) {
			final ClickableTextWithLabel relatedProduct;
			relatedProduct = new ClickableTextWithLabel(getContext(), useFullscreenLayouts);
			relatedProduct.setLabel(R.string.label_relatedproduct);
			relatedProduct.setTag(R.id.tag_prio, PRIO_RELATEDPRODUCT);
			relatedProduct.setTag(R.id.tag_name, NAME_RELATEDPRODUCT);
			relatedProduct.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					controller.relatedProductClick(relatedProduct.isReadOnly());
				}
			});
			final UpdateHandler relatedProductHandler = new UpdateHandler() {
				@Override
				public void handleUpdate(ContractData contractData, boolean closed) {
					relatedProduct.setText(contractData.getRelatedProductName(), closed);
				}
			};
			updateHandlers.add(relatedProductHandler);
			list.add(relatedProduct);
		}

		// equipment
		if (contractData.getResourceId() != null) {
			// Equipment appears only when a resource is linked. An equipment config, if present,
			// supplies the label and priority; otherwise the string resource label and
			// PRIO_RESOURCE are used.
			ConfigData cfg = contractData.getConfigValues().getWithType("equipment");
			final TextWithLabel equipment;
			equipment = new TextWithLabel(getContext(), useFullscreenLayouts);
			if (cfg != null && cfg.getLabel() != null) {
				equipment.setLabel(cfg.getLabel());
			} else {
				equipment.setLabel(R.string.label_equipment);
			}
			equipment.setTag(R.id.tag_prio, cfg != null ? cfg.getPriority() : PRIO_RESOURCE);
			equipment.setTag(R.id.tag_name, "equipment");
			final UpdateHandler equipmentHandler = new UpdateHandler() {
				@Override
				public void handleUpdate(ContractData contractData, boolean closed) {
					equipment.setText(contractData.getResourceName(), true);
				}
			};
			updateHandlers.add(equipmentHandler);
			list.add(equipment);
		}

		final ClickableTextWithLabel reporter;
		reporter = new ClickableTextWithLabel(getContext(), useFullscreenLayouts);
		reporter.setLabel(R.string.label_reporter);
		reporter.setTag(R.id.tag_prio, PRIO_REPORTER);
		reporter.setTag(R.id.tag_name, NAME_REPORTER);
		reporter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				controller.reporterClick(reporter.isReadOnly());
			}
		});
		final UpdateHandler reporterHandler = new UpdateHandler() {
			@Override
			public void handleUpdate(ContractData contractData, boolean closed) {
				// The reporter becomes read-only when the contract is closed or when the
				// preferences hold a reporter id.
				reporter.setText(contractData.getReporterName(), closed || Preferences.getReporterId(getContext()) != null);
			}
		};
		updateHandlers.add(reporterHandler);
		list.add(reporter);

		// Amounts appear unless the type's calculation rule is NO_RULE, and they show the total
		// both without and with tax.
		if (contractData.getContractType().getCalculationRule() != CalcRule.NO_RULE) {
			final ContractAmounts amounts;
			amounts = new ContractAmounts(getContext());
			amounts.setTag(R.id.tag_prio, PRIO_AMOUNTS);
			amounts.setTag(R.id.tag_name, NAME_AMOUNTS);
			final UpdateHandler amountsHandler = new UpdateHandler() {
				@Override
				public void handleUpdate(ContractData contractData, boolean closed) {
					amounts.setAmounts(contractData.getTotalAmount(), contractData.getTotalAmountIncludingTax());
				}
			};
			updateHandlers.add(amountsHandler);
			list.add(amounts);
		}

		// A STANDARD_COMMENT config takes over the comment field's label, priority and click rule.
		// When that config is HIDDEN, neither the field nor its handler is created. Without such a
		// config, the default label and PRIO_COMMENT apply.
		final ConfigData cfgComment = contractData.getConfigValues().getWithEditor(ConfigEditor.STANDARD_COMMENT);
		final ClickableTextWithLabel comment;
		comment = new ClickableTextWithLabel(getContext(), R.layout.fld_clickable_text_with_label);
		comment.setTag(R.id.tag_name, NAME_COMMENT);
		if (cfgComment != null) {
			// Need is read here without a report type, unlike the config editors, which pass
			// reportType.
			if (cfgComment.getNeed() != Need.HIDDEN) {
				comment.setLabel(cfgComment.getLabel());
				comment.setTag(R.id.tag_prio, cfgComment.getPriority());
				comment.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// A READONLY comment config blocks the click even on an editable contract.
						if (!comment.isReadOnly() && cfgComment.getNeed() != Need.READONLY) {
							controller.commentClick();
						}
					}
				});
				final UpdateHandler updateHandler = new UpdateHandler() {
					@Override
					public void handleUpdate(ContractData contractData, boolean closed) {
						comment.setText(contractData.getComment(), closed);
					}
				};
				updateHandlers.add(updateHandler);
				list.add(comment);
			}
		} else {
			comment.setLabel(R.string.label_comment);
			comment.setTag(R.id.tag_prio, PRIO_COMMENT);
			comment.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!comment.isReadOnly()) {
						controller.commentClick();
					}
				}
			});
			final UpdateHandler updateHandler = new UpdateHandler() {
				@Override
				public void handleUpdate(ContractData contractData, boolean closed) {
					comment.setText(contractData.getComment(), closed);
				}
			};
			updateHandlers.add(updateHandler);
			list.add(comment);
		}

		final Thumbnails thumbnails;
		thumbnails = new Thumbnails(getContext());
		thumbnails.setTag(R.id.tag_prio, PRIO_IMAGES);
		thumbnails.setTag(R.id.tag_name, NAME_IMAGES);
		thumbnails.setOnClickListener(new Thumbnails.OnClickListener() {

			@Override
			public void onLongClick(Uri imageUri) {
				controller.deleteImage(imageUri, thumbnails.isReadOnly());
			}

			@Override
			public void onClick(Uri imageUri) {
				controller.imageClick(imageUri, thumbnails.isReadOnly());
			}
		});
		list.add(thumbnails);
		thumbnails.setVisibility(View.GONE);

		final UpdateHandler thumbnailHandler = new UpdateHandler() {
			// Holds the last picture set shown. Images are reloaded only when the set changes,
			// which relies on PictureData equality and hashing. It is reset to null when there are
			// no pictures, so pictures that return later are loaded again.
			Set<PictureData> last;

			@Override
			public void handleUpdate(ContractData contractData, boolean closed) {
				// The read-only state is updated on every refresh, even when the images stay the
				// same.
				thumbnails.setReadOnly(closed);
				PictureData[] pics = contractData.getPictures();
				if (pics.length > 0) {
					thumbnails.setVisibility(View.VISIBLE);
					Set<PictureData> pSet = new HashSet<PictureData>(Arrays.asList(pics));
					if (!pSet.equals(last)) {
						thumbnails.setImages(pics);
						last = pSet;
					}
				} else {
					thumbnails.setVisibility(View.GONE);
					last = null;
				}
			}
		};
		updateHandlers.add(thumbnailHandler);

		final Medias medias;
		medias = new Medias(getContext());
		medias.setTag(R.id.tag_prio, PRIO_MEDIAS);
		medias.setTag(R.id.tag_name, NAME_MEDIAS);
		list.add(medias);
		medias.setVisibility(View.GONE);

		final UpdateHandler mediasHandler = new UpdateHandler() {
			// Same pattern as the thumbnails, applied to the order's medias; no read-only state or
			// click handling is set.
			Set<MediaData> last;

			@Override
			public void handleUpdate(ContractData contractData, boolean closed) {
				MediaData[] meds = contractData.getOrderMedias();
				if (meds.length > 0) {
					medias.setVisibility(View.VISIBLE);
					Set<MediaData> pSet = new HashSet<MediaData>(Arrays.asList(meds));
					if (!pSet.equals(last)) {
						medias.setMedias(meds);
						last = pSet;
					}
				} else {
					medias.setVisibility(View.GONE);
					last = null;
				}
			}
		};
		updateHandlers.add(mediasHandler);

		return list;
	}

	/**
	 * Unlabelled counterpart of createStandardEditor for DECIMAL, INTEGER and STRING data types.
	 * Value-mapped configs get a spinner, and plain numbers get a text field with an input
	 * pattern.
	 */
	private View createStandardEditorNoLabel(final ConfigData cfg, final ReportType reportType) {
		final Need need = cfg.getNeed(reportType);
		switch (cfg.getDataType()) {
		case DECIMAL:
			if (cfg.hasValueMap()) {
				final SpinnerNoLabel field = new SpinnerNoLabel(getContext(), cfg.getValueMap(), cfg.getDataType());
				field.setTag(R.id.tag_prio, cfg.getPriority());
				field.setTag(R.id.tag_name, cfg.getConfigType());
				field.setUom(cfg.getUom());
				field.setOnItemSelectedListener(new SpinnerNoLabel.OnItemSelectedListener() {
					@Override
					public void onItemSelected(Object val) {
						controller.updateConfigValue(cfg.getConfigType(), cfg.getDataType(), cfg.getUri(), cfg.getConfigEditor(), val);
					}
				});
				final UpdateHandler updateHandler = new UpdateHandler() {
					@Override
					public void handleUpdate(ContractData contractData, boolean closed) {
						field.setValue(contractData.getConfigValues().getWithType(cfg.getConfigType()).getValue(), need == Need.READONLY || closed);
					}
				};
				updateHandlers.add(updateHandler);
				return field;
			} else {
				final TextNoLabel field = new TextNoLabel(getContext());
				// A non-null minimum length selects the mask that also accepts a leading minus.
				field.setInputPattern(cfg.getMinLen() != null ? INPUT_MASK_DECIMAL_M : INPUT_MASK_DECIMAL);
				field.setTag(R.id.tag_prio, cfg.getPriority());
				field.setFocusPrio(cfg.getPriority() * 10 + 500000);
				field.setTag(R.id.tag_name, cfg.getConfigType());
				field.setUom(cfg.getUom());
				field.setOnTextChangedListener(new MdcEditText.OnTextChangedListener() {
					@Override
					public void onTextChanged(View view, CharSequence s) {
						Double d = null;
						try {
							// Text that does not parse, such as an empty field, leaves d null, so
							// clearing the field stores null.
							d = DECIMAL_FORMAT.parse(s.toString()).doubleValue();
						} catch (Exception e) {
							// nop
						}
						controller.updateConfigValue(cfg.getConfigType(), cfg.getDataType(), cfg.getUri(), cfg.getConfigEditor(), d);
					}
				});
				final UpdateHandler updateHandler = new UpdateHandler() {
					@Override
					public void handleUpdate(ContractData contractData, boolean closed) {
						Object value = contractData.getConfigValues().getWithType(cfg.getConfigType()).getValue();
						if (value != null) {
							// Stored numbers are shown through DECIMAL_FORMAT, so 3.25 shows as
							// 3.25 and 4.0 as 4.
							field.setText(DECIMAL_FORMAT.format(value), need == Need.READONLY || closed);
						} else {
							field.setText(null, need == Need.READONLY || closed);
						}
					}
				};
				updateHandlers.add(updateHandler);
				return field;
			}
		case INTEGER:
			if (cfg.hasValueMap()) {
				final SpinnerNoLabel field = new SpinnerNoLabel(getContext(), cfg.getValueMap(), cfg.getDataType());
				field.setTag(R.id.tag_prio, cfg.getPriority());
				field.setTag(R.id.tag_name, cfg.getConfigType());
				field.setUom(cfg.getUom());
				field.setOnItemSelectedListener(new SpinnerNoLabel.OnItemSelectedListener() {
					@Override
					public void onItemSelected(Object val) {
						controller.updateConfigValue(cfg.getConfigType(), cfg.getDataType(), cfg.getUri(), cfg.getConfigEditor(), val);
					}
				});
				final UpdateHandler updateHandler = new UpdateHandler() {
					@Override
					public void handleUpdate(ContractData contractData, boolean closed) {
						field.setValue(contractData.getConfigValues().getWithType(cfg.getConfigType()).getValue(), need == Need.READONLY || closed);
					}
				};
				updateHandlers.add(updateHandler);
				return field;
			} else {
				final TextNoLabel field = new TextNoLabel(getContext());
				// Same integer rule as the labelled editor: a non-null minimum length allows a
				// leading minus, and text that cannot be parsed is stored as null.
				field.setInputPattern(cfg.getMinLen() != null ? INPUT_MASK_INTEGER_M : INPUT_MASK_INTEGER);
				field.setTag(R.id.tag_prio, cfg.getPriority());
				field.setFocusPrio(cfg.getPriority() * 10 + 500000);
				field.setTag(R.id.tag_name, cfg.getConfigType());
				field.setUom(cfg.getUom());
				field.setOnTextChangedListener(new MdcEditText.OnTextChangedListener() {
					@Override
					public void onTextChanged(View view, CharSequence s) {
						Integer d = null;
						try {
							d = INTEGER_FORMAT.parse(s.toString()).intValue();
						} catch (Exception e) {
							// nop
						}
						controller.updateConfigValue(cfg.getConfigType(), cfg.getDataType(), cfg.getUri(), cfg.getConfigEditor(), d);
					}
				});
				final UpdateHandler updateHandler = new UpdateHandler() {
					@Override
					public void handleUpdate(ContractData contractData, boolean closed) {
						Object value = contractData.getConfigValues().getWithType(cfg.getConfigType()).getValue();
						if (value != null) {
							field.setText(INTEGER_FORMAT.format(value), need == Need.READONLY || closed);
						} else {
							field.setText(null, need == Need.READONLY || closed);
						}
					}
				};
				updateHandlers.add(updateHandler);
				return field;
			}
		case STRING:
			if (cfg.hasValueMap()) {
				final SpinnerNoLabel field = new SpinnerNoLabel(getContext(), cfg.getValueMap(), cfg.getDataType());
				field.setTag(R.id.tag_prio, cfg.getPriority());
				field.setTag(R.id.tag_name, cfg.getConfigType());
				field.setOnItemSelectedListener(new SpinnerNoLabel.OnItemSelectedListener() {
					@Override
					public void onItemSelected(Object val) {
						controller.updateConfigValue(cfg.getConfigType(), cfg.getDataType(), cfg.getUri(), cfg.getConfigEditor(), val);
					}
				});
				final UpdateHandler updateHandler = new UpdateHandler() {
					@Override
					public void handleUpdate(ContractData contractData, boolean closed) {
						field.setValue(contractData.getConfigValues().getWithType(cfg.getConfigType()).getValue(), need == Need.READONLY || closed);
					}
				};
				updateHandlers.add(updateHandler);
				return field;
			}
		default:
			return null;
		}
	}

	/**
	 * Labelled editor chosen by data type. BOOLEAN gets a check field and DATETIME a date field.
	 * DECIMAL, INTEGER and STRING get a spinner when the config has a value map and a text field
	 * otherwise. The label falls back to the config type, and any other data type gets no editor.
	 */
	private View createStandardEditor(final ContractData contractData, final ConfigData cfg, final ReportType reportType) {
		final Need need = cfg.getNeed(reportType);
		switch (cfg.getDataType()) {
		case BOOLEAN: {
			final BooleanFld field = new BooleanFld(getContext());
			field.setLabel(cfg.getLabel() != null ? cfg.getLabel() : cfg.getConfigType());
			field.setTag(R.id.tag_prio, cfg.getPriority());
			field.setTag(R.id.tag_name, cfg.getConfigType());
			field.setOnCheckedListener(new BooleanFld.OnCheckedListener() {
				@Override
				public void itemChecked(boolean checked) {
					controller.updateConfigValue(cfg.getConfigType(), cfg.getDataType(), cfg.getUri(), cfg.getConfigEditor(), checked);
				}
			});
			final UpdateHandler updateHandler = new UpdateHandler() {
				@Override
				public void handleUpdate(ContractData contractData, boolean closed) {
					field.setValue((Boolean) contractData.getConfigValues().getWithType(cfg.getConfigType()).getValue(), need == Need.READONLY || closed);
				}
			};
			updateHandlers.add(updateHandler);
			return field;
		}
		case DATETIME: {
			// The contract date is passed to the date widget together with the field's own stored
			// date.
			final DateWithLabel field = new DateWithLabel(getContext(), contractData.getContractDate());
			field.setLabel(cfg.getLabel() != null ? cfg.getLabel() : cfg.getConfigType());
			field.setTag(R.id.tag_prio, cfg.getPriority());
			field.setTag(R.id.tag_name, cfg.getConfigType());
			field.setOnChangedListener(new DateWithLabel.OnChangedListener() {
				@Override
				public void onChanged(Date date) {
					controller.updateConfigValue(cfg.getConfigType(), cfg.getDataType(), cfg.getUri(), cfg.getConfigEditor(), date);
				}
			});
			final UpdateHandler updateHandler = new UpdateHandler() {
				@Override
				public void handleUpdate(ContractData contractData, boolean closed) {
					field.setValue((Date) contractData.getConfigValues().getWithType(cfg.getConfigType()).getValue(), need == Need.READONLY || closed);
				}
			};
			updateHandlers.add(updateHandler);
			return field;
		}
		case DECIMAL: {
			if (cfg.hasValueMap()) {
				final SpinnerWithLabel field = new SpinnerWithLabel(getContext(), cfg.getValueMap(), cfg.getDataType(), useFullscreenLayouts);
				field.setLabel(cfg.getLabel() != null ? cfg.getLabel() : cfg.getConfigType());
				field.setTag(R.id.tag_prio, cfg.getPriority());
				field.setTag(R.id.tag_name, cfg.getConfigType());
				field.setUom(cfg.getUom());
				field.setOnItemSelectedListener(new SpinnerWithLabel.OnItemSelectedListener() {
					@Override
					public void onItemSelected(Object val) {
						controller.updateConfigValue(cfg.getConfigType(), cfg.getDataType(), cfg.getUri(), cfg.getConfigEditor(), val);
					}
				});
				final UpdateHandler updateHandler = new UpdateHandler() {
					@Override
					public void handleUpdate(ContractData contractData, boolean closed) {
						field.setValue(contractData.getConfigValues().getWithType(cfg.getConfigType()).getValue(), need == Need.READONLY || closed);
					}
				};
				updateHandlers.add(updateHandler);
				return field;
			}
			// The constructor flag is true when the config has a unit, and the same unit is then
			// set on the field.
			final TextWithLabel field = new TextWithLabel(getContext(), cfg.getUom() != null);
			field.setInputPattern(cfg.getMinLen() != null ? INPUT_MASK_DECIMAL_M : INPUT_MASK_DECIMAL);
			field.setLabel(cfg.getLabel() != null ? cfg.getLabel() : cfg.getConfigType());
			field.setTag(R.id.tag_prio, cfg.getPriority());
			field.setFocusPrio(cfg.getPriority() * 10 + 500000);
			field.setTag(R.id.tag_name, cfg.getConfigType());
			field.setUom(cfg.getUom());
			field.setOnTextChangedListener(new MdcEditText.OnTextChangedListener() {
				@Override
				public void onTextChanged(View view, CharSequence s) {
					Double d = null;
					try {
						d = DECIMAL_FORMAT.parse(s.toString()).doubleValue();
					} catch (Exception e) {
						// nop
					}
					controller.updateConfigValue(cfg.getConfigType(), cfg.getDataType(), cfg.getUri(), cfg.getConfigEditor(), d);
				}
			});
			final UpdateHandler updateHandler = new UpdateHandler() {
				@Override
				public void handleUpdate(ContractData contractData, boolean closed) {
					Object value = contractData.getConfigValues().getWithType(cfg.getConfigType()).getValue();
					if (value != null) {
						field.setText(DECIMAL_FORMAT.format(value), need == Need.READONLY || closed);
					} else {
						field.setText(null, need == Need.READONLY || closed);
					}
				}
			};
			updateHandlers.add(updateHandler);
			return field;
		}
		case INTEGER:
			if (cfg.hasValueMap()) {
				final SpinnerWithLabel field = new SpinnerWithLabel(getContext(), cfg.getValueMap(), cfg.getDataType(), useFullscreenLayouts);
				field.setLabel(cfg.getLabel() != null ? cfg.getLabel() : cfg.getConfigType());
				field.setTag(R.id.tag_prio, cfg.getPriority());
				field.setTag(R.id.tag_name, cfg.getConfigType());
				field.setUom(cfg.getUom());
				field.setOnItemSelectedListener(new SpinnerWithLabel.OnItemSelectedListener() {
					@Override
					public void onItemSelected(Object val) {
						controller.updateConfigValue(cfg.getConfigType(), cfg.getDataType(), cfg.getUri(), cfg.getConfigEditor(), val);
					}
				});
				final UpdateHandler updateHandler = new UpdateHandler() {
					@Override
					public void handleUpdate(ContractData contractData, boolean closed) {
						field.setValue(contractData.getConfigValues().getWithType(cfg.getConfigType()).getValue(), need == Need.READONLY || closed);
					}
				};
				updateHandlers.add(updateHandler);
				return field;
			}
			// Integer text field that uses INTEGER_FORMAT for both display and parsing; text that
			// cannot be parsed is stored as null.
			final TextWithLabel field2 = new TextWithLabel(getContext(), cfg.getUom() != null);
			field2.setInputPattern(cfg.getMinLen() != null ? INPUT_MASK_INTEGER_M : INPUT_MASK_INTEGER);
			field2.setLabel(cfg.getLabel() != null ? cfg.getLabel() : cfg.getConfigType());
			field2.setTag(R.id.tag_prio, cfg.getPriority());
			field2.setFocusPrio(cfg.getPriority() * 10 + 500000);
			field2.setTag(R.id.tag_name, cfg.getConfigType());
			field2.setUom(cfg.getUom());
			field2.setOnTextChangedListener(new MdcEditText.OnTextChangedListener() {
				@Override
				public void onTextChanged(View view, CharSequence s) {
					Integer d = null;
					try {
						d = INTEGER_FORMAT.parse(s.toString()).intValue();
					} catch (Exception e) {
						// nop
					}
					controller.updateConfigValue(cfg.getConfigType(), cfg.getDataType(), cfg.getUri(), cfg.getConfigEditor(), d);
				}
			});
			final UpdateHandler updateHandler2 = new UpdateHandler() {
				@Override
				public void handleUpdate(ContractData contractData, boolean closed) {
					Object value = contractData.getConfigValues().getWithType(cfg.getConfigType()).getValue();
					if (value != null) {
						field2.setText(INTEGER_FORMAT.format(value), need == Need.READONLY || closed);
					} else {
						field2.setText(null, need == Need.READONLY || closed);
					}
				}
			};
			updateHandlers.add(updateHandler2);
			return field2;
		case STRING:
			if (cfg.hasValueMap()) {
				final SpinnerWithLabel field3 = new SpinnerWithLabel(getContext(), cfg.getValueMap(), cfg.getDataType(), useFullscreenLayouts);
				field3.setLabel(cfg.getLabel() != null ? cfg.getLabel() : cfg.getConfigType());
				field3.setTag(R.id.tag_prio, cfg.getPriority());
				field3.setTag(R.id.tag_name, cfg.getConfigType());
				field3.setOnItemSelectedListener(new SpinnerWithLabel.OnItemSelectedListener() {
					@Override
					public void onItemSelected(Object val) {
						controller.updateConfigValue(cfg.getConfigType(), cfg.getDataType(), cfg.getUri(), cfg.getConfigEditor(), val);
					}
				});
				final UpdateHandler updateHandler3 = new UpdateHandler() {
					@Override
					public void handleUpdate(ContractData contractData, boolean closed) {
						field3.setValue(contractData.getConfigValues().getWithType(cfg.getConfigType()).getValue(), need == Need.READONLY || closed);
					}
				};
				updateHandlers.add(updateHandler3);
				return field3;
			}
			// Free text field: the config's own input mask applies, and the typed text is stored
			// unchanged as the config value.
			final TextWithLabel field4 = new TextWithLabel(getContext(), cfg.getUom() != null);
			field4.setLabel(cfg.getLabel() != null ? cfg.getLabel() : cfg.getConfigType());
			field4.setTag(R.id.tag_prio, cfg.getPriority());
			field4.setFocusPrio(cfg.getPriority() * 10 + 500000);
			field4.setTag(R.id.tag_name, cfg.getConfigType());
			field4.setInputMask(cfg.getInputMask());
			field4.setOnTextChangedListener(new MdcEditText.OnTextChangedListener() {
				@Override
				public void onTextChanged(View view, CharSequence s) {
					controller.updateConfigValue(cfg.getConfigType(), cfg.getDataType(), cfg.getUri(), cfg.getConfigEditor(), s.toString());
				}
			});
			final UpdateHandler updateHandler4 = new UpdateHandler() {
				@Override
				public void handleUpdate(ContractData contractData, boolean closed) {
					field4.setText((String) contractData.getConfigValues().getWithType(cfg.getConfigType()).getValue(), need == Need.READONLY || closed);
				}
			};
			updateHandlers.add(updateHandler4);
			return field4;
		default:
			return null;
		}
	}

	/**
	 * Returns the accepted id, which is the placeholder *** after a null refresh or reInit(null).
	 */
	protected String getContractId() {
		return contractId;
	}

	/**
	 * Link between each field and refresh. It is called with every accepted ContractData, with
	 * closed set when the contract cannot be edited, and implementations copy the data into the
	 * view they hold.
	 */
	private interface UpdateHandler {

		void handleUpdate(ContractData contractData, boolean closed);
	}
}
