/*
 * Declares the package-level factory for the interface1 model: it hands out the class proxies for
 * Segment, MdcInterface_V1 and InterfaceApp_V1, and it builds the parameter, result and nested
 * value structs those interfaces exchange, plus the query objects used to filter them. A caller
 * builds leaf structs first, such as addresses, coordinates, config items and positions. It passes
 * them into the creators of the enclosing structs, hands the finished params struct to an
 * operation on MdcInterface_V1 or InterfaceApp_V1, and reads the matching result struct. Every
 * creator takes its fields positionally, so argument order, not names, decides which field a value
 * lands in.
 */
package org.melmetra.lifestock.kernel.interface1.jmi1;

import org.melmetra.lifestock.kernel.interface1.cci2.ExternalInterfaceQuery;
import org.melmetra.lifestock.kernel.interface1.cci2.InterfaceApp_V1Query;
import org.melmetra.lifestock.kernel.interface1.cci2.MdcInterface_V1Query;
import org.melmetra.lifestock.kernel.interface1.cci2.SegmentQuery;

/**
 * Interface1Package
 * 
 */
public interface Interface1Package
    extends javax.jmi.reflect.RefPackage
{

    /**
     * A compile-time constant, so its value is inlined into classes that read it; changing it
     * requires recompiling those callers, not just this interface.
     */
    public static final java.lang.String AUTHORITY_XRI = "xri://@valvivia*org.melmetra.lifestock.kernel.interface1";

    /**
     * Returns the class proxy whose createSegment() makes a new Segment and whose
     * getSegment(Object) looks one up by id; Segment in turn holds the ExternalInterface
     * container.
     */
    public SegmentClass getSegment();
    /**
     * Class proxy for the interface whose operations take the Params structs created below, for
     * example ping with PingParams and getUpdates with GetUpdatesParams.
     */
    public MdcInterface_V1Class getMdcInterface_V1();
    /**
     * Class proxy for the interface whose getUpdates takes GetUpdatesParams1 rather than
     * GetUpdatesParams, while getConfig and updateContract take the same params as
     * MdcInterface_V1.
     */
    public InterfaceApp_V1Class getInterfaceApp_V1();

    /**
     * addresses holds AddressT values from createAddressT; seven of the nine arguments are
     * Strings, so swapping email and phone, for instance, still compiles.
     */
    public org.melmetra.lifestock.kernel.interface1.jmi1.AccountT createAccountT(
        java.lang.String accountId,
        java.lang.String name,
        java.util.List<org.melmetra.lifestock.kernel.interface1.jmi1.AddressT> addresses,
        java.lang.String email,
        java.lang.String phone,
        java.lang.String fax,
        java.util.List<java.lang.String> tags,
        java.lang.String website,
        java.lang.String description
    );

    /**
     * Input to MdcInterface_V1.activate, which answers with the same RegistrationResult type that
     * register returns.
     */
    public org.melmetra.lifestock.kernel.interface1.jmi1.ActivationParams createActivationParams(
        java.lang.String activationCode,
        java.lang.String deviceId
    );

    /**
     * zip is an int here while createRegistrationParams takes it as a String, so moving a value
     * between the two needs a conversion.
     */
    public org.melmetra.lifestock.kernel.interface1.jmi1.AddressT createAddressT(
        java.lang.String city,
        java.lang.String street,
        int zip
    );

    /**
     * updateType is a short, and method calls do not narrow int literals, so a call needs a cast
     * such as createBeginUpdateParams((short) 1).
     */
    public org.melmetra.lifestock.kernel.interface1.jmi1.BeginUpdateParams createBeginUpdateParams(
        short updateType
    );

    /**
     * The String updateId carried here has the same type EndUpdateParams takes, which is how an
     * endUpdate call can name the update returned by beginUpdate.
     */
    public org.melmetra.lifestock.kernel.interface1.jmi1.BeginUpdateResult createBeginUpdateResult(
        java.lang.String updateId,
        int status
    );

    /**
     * The nested lists take structs from createLngLatT, createKeywordListT, createMediaInfoT and
     * createResourceT; logo is passed as a byte array, whereas MediaInfoT entries carry no content
     * field at all.
     */
    public org.melmetra.lifestock.kernel.interface1.jmi1.BusinessConfigT createBusinessConfigT(
        java.lang.String name,
        java.lang.String id,
        java.lang.String currency,
        java.lang.String country,
        java.util.List<org.melmetra.lifestock.kernel.interface1.jmi1.LngLatT> locations,
        java.lang.String timeZone,
        java.util.List<org.melmetra.lifestock.kernel.interface1.jmi1.KeywordListT> keywordLists,
        byte[] logo,
        java.util.List<org.melmetra.lifestock.kernel.interface1.jmi1.MediaInfoT> mediaInfos,
        java.util.List<org.melmetra.lifestock.kernel.interface1.jmi1.ResourceT> resources,
        java.lang.String contact,
        java.lang.String version
    );

    /**
     * The argument order is loginId, password, deviceId; createReserveDeviceParams takes deviceId
     * first, so copying calls between the two needs care.
     */
    public org.melmetra.lifestock.kernel.interface1.jmi1.CheckLoginParams createCheckLoginParams(
        java.lang.String loginId,
        java.lang.String password,
        java.lang.String deviceId
    );

    /**
     * Same shape as RegistrationResult: a principalName plus a primitive int status.
     */
    public org.melmetra.lifestock.kernel.interface1.jmi1.CheckLoginResult createCheckLoginResult(
        java.lang.String principalName,
        int status
    );

    /**
     * The primitive type and sequence must always be given a value, while the boxed Integer,
     * Boolean and Short fields accept null references at the call site; value is a BigDecimal, so
     * decimal amounts keep their exact scale.
     */
    public org.melmetra.lifestock.kernel.interface1.jmi1.ConfigItemT createConfigItemT(
        java.lang.Boolean active,
        java.lang.String configId,
        int type,
        java.util.Date validFrom,
        java.math.BigDecimal value,
        int sequence,
        java.lang.String name,
        java.lang.Integer minValue,
        java.lang.String unit,
        java.lang.Boolean required,
        java.lang.Integer maxLength,
        java.lang.Integer precision,
        java.lang.Integer scale,
        java.lang.Integer width,
        java.lang.Integer height,
        java.lang.Short flags,
        java.lang.String label,
        java.lang.String description,
        java.lang.String defaultValue
    );

    /**
     * Input to contractComplete, which returns org.valvivia.base.jmi1.Void rather than a result
     * struct.
     */
    public org.melmetra.lifestock.kernel.interface1.jmi1.ContractCompleteParams createContractCompleteParams(
        java.lang.String contractId
    );

    /**
     * configItems reuses ConfigItemT from createConfigItemT; quantity and price are BigDecimal,
     * while number is a boxed Integer.
     */
    public org.melmetra.lifestock.kernel.interface1.jmi1.ContractPositionT createContractPositionT(
        java.lang.String positionId,
        java.util.List<org.melmetra.lifestock.kernel.interface1.jmi1.ConfigItemT> configItems,
        java.lang.Integer number,
        java.lang.String productId,
        java.lang.String description,
        java.lang.String unit,
        java.lang.String comment,
        java.math.BigDecimal quantity,
        java.lang.String status,
        java.math.BigDecimal price,
        java.lang.String taxCode
    );

    /**
     * positions takes ContractPositionT values from createContractPositionT; status and closed are
     * primitives, so unlike the other fields they cannot be passed as null, and the finished
     * struct is wrapped by createUpdateContractParams.
     */
    public org.melmetra.lifestock.kernel.interface1.jmi1.ContractT createContractT(
        java.lang.String contractId,
        java.util.List<org.melmetra.lifestock.kernel.interface1.jmi1.ConfigItemT> configItems,
        java.util.Date validFrom,
        java.lang.String customerId,
        java.util.List<java.lang.String> tags,
        int status,
        java.lang.String name,
        java.math.BigDecimal amount,
        java.lang.String currency,
        boolean closed,
        java.util.List<org.melmetra.lifestock.kernel.interface1.jmi1.ContractPositionT> positions,
        java.lang.String partnerId,
        java.lang.String partnerName,
        java.lang.String reference,
        java.lang.String description,
        java.util.Date endDate,
        java.lang.String contractType,
        java.math.BigDecimal total,
        java.lang.String notes
    );

    /**
     * Thirty-two positional arguments, mostly Strings and Booleans in runs, so a shifted argument
     * usually still compiles; sortOrder, width and maxLength are short-typed, and method calls do
     * not narrow int literals, so each needs a cast such as (short) 10.
     */
    public org.melmetra.lifestock.kernel.interface1.jmi1.ContractTypeT createContractTypeT(
        java.util.List<java.lang.Integer> statusCodes,
        java.lang.Integer minStatus,
        java.lang.Integer maxStatus,
        java.lang.Boolean active,
        java.lang.Boolean visible,
        java.lang.String name,
        java.lang.String id,
        java.util.List<org.melmetra.lifestock.kernel.interface1.jmi1.ConfigItemT> configItems,
        java.lang.String label,
        short sortOrder,
        java.lang.Boolean enabled,
        java.lang.Boolean required,
        java.lang.String group,
        java.lang.Short width,
        java.lang.String description,
        java.lang.String icon,
        java.lang.String color,
        java.lang.String prefix,
        java.lang.Short maxLength,
        java.lang.String format,
        java.lang.String pattern,
        java.lang.String hint,
        java.lang.String help,
        java.lang.String placeholder,
        java.lang.String tooltip,
        java.lang.Boolean readOnly,
        int level,
        java.lang.Boolean hidden,
        java.lang.Boolean deprecated,
        java.lang.String category,
        java.lang.String owner,
        java.lang.String remarks
    );

    /**
     * Eight Strings in a row; the outcome is expressed through createCreateOrderResult, which
     * pairs an OrderT with an int status.
     */
    public org.melmetra.lifestock.kernel.interface1.jmi1.CreateOrderParams createCreateOrderParams(
        java.lang.String orderId,
        java.lang.String partnerId,
        java.lang.String productId,
        java.lang.String name,
        java.lang.String description,
        java.lang.String reference,
        java.lang.String groupId,
        java.lang.String resourceId
    );

    /**
     * order is built by createOrderT.
     */
    public org.melmetra.lifestock.kernel.interface1.jmi1.CreateOrderResult createCreateOrderResult(
        org.melmetra.lifestock.kernel.interface1.jmi1.OrderT order,
        int status
    );

    /**
     * name comes first and productId second here, so a call copied from an id-first creator would
     * swap them silently.
     */
    public org.melmetra.lifestock.kernel.interface1.jmi1.CreateProductParams createCreateProductParams(
        java.lang.String name,
        java.lang.String productId,
        java.lang.String description,
        java.lang.String unit,
        java.lang.String ownerId,
        java.lang.String type
    );

    /**
     * product is built by createProductT.
     */
    public org.melmetra.lifestock.kernel.interface1.jmi1.CreateProductResult createCreateProductResult(
        org.melmetra.lifestock.kernel.interface1.jmi1.ProductT product,
        int status
    );

    /**
     * errors is a list of Strings sent alongside the updateId that BeginUpdateResult carried.
     */
    public org.melmetra.lifestock.kernel.interface1.jmi1.EndUpdateParams createEndUpdateParams(
        java.lang.String updateId,
        java.util.List<java.lang.String> errors
    );

    /**
     * status is a boxed Integer here while unapplied is a primitive int, so only status can be
     * passed as null.
     */
    public org.melmetra.lifestock.kernel.interface1.jmi1.EndUpdateResult createEndUpdateResult(
        java.lang.Integer status,
        java.util.Date updatedAt,
        java.util.List<java.lang.String> applyErrors,
        int unapplied
    );

    /**
     * The returned query is the argument type that
     * Segment.getExternalInterface(ExternalInterfaceQuery) accepts.
     */
    public ExternalInterfaceQuery createExternalInterfaceQuery(
    );

    /**
     * Shared by getConfig on both MdcInterface_V1 and InterfaceApp_V1.
     */
    public org.melmetra.lifestock.kernel.interface1.jmi1.GetConfigParams createGetConfigParams(
        java.lang.String deviceId
    );

    /**
     * config comes from createBusinessConfigT and contractTypes from createContractTypeT; version
     * is a Date here, unlike the String version inside BusinessConfigT.
     */
    public org.melmetra.lifestock.kernel.interface1.jmi1.GetConfigResult createGetConfigResult(
        org.melmetra.lifestock.kernel.interface1.jmi1.BusinessConfigT config,
        java.util.List<org.melmetra.lifestock.kernel.interface1.jmi1.ContractTypeT> contractTypes,
        int error,
        java.util.Date version
    );

    /**
     * Input to InterfaceApp_V1.getContractTypes; it holds only a deviceId, the same single field
     * as GetConfigParams.
     */
    public org.melmetra.lifestock.kernel.interface1.jmi1.GetContractTypesParams createGetContractTypesParams(
        java.lang.String deviceId
    );

    /**
     * The list argument, despite its singular name, holds ContractTypeT values from
     * createContractTypeT.
     */
    public org.melmetra.lifestock.kernel.interface1.jmi1.GetContractTypesResult createGetContractTypesResult(
        java.util.List<org.melmetra.lifestock.kernel.interface1.jmi1.ContractTypeT> contractType,
        java.lang.String principalName,
        int status
    );

    /**
     * Used by MdcInterface_V1.getUpdates; updateId and timeout are ints here, unlike the String
     * updateId and short timeout of createGetUpdatesParams1.
     */
    public org.melmetra.lifestock.kernel.interface1.jmi1.GetUpdatesParams createGetUpdatesParams(
        java.lang.String deviceId,
        int updateId,
        java.util.Date since,
        java.lang.String resource,
        int timeout
    );

    /**
     * Used by InterfaceApp_V1.getUpdates; timeout is a short, so a literal argument needs a cast.
     */
    public org.melmetra.lifestock.kernel.interface1.jmi1.GetUpdatesParams1 createGetUpdatesParams1(
        java.lang.String updateId,
        short timeout
    );

    /**
     * Both getUpdates operations return this struct; complete is a primitive boolean, while
     * maxUpdateId is a boxed Integer that accepts null.
     */
    public org.melmetra.lifestock.kernel.interface1.jmi1.GetUpdatesResult createGetUpdatesResult(
        java.util.List<org.melmetra.lifestock.kernel.interface1.jmi1.AccountT> accounts,
        boolean complete,
        java.util.List<org.melmetra.lifestock.kernel.interface1.jmi1.LocationT> locations,
        java.lang.Integer maxUpdateId,
        java.util.List<org.melmetra.lifestock.kernel.interface1.jmi1.OrderGroupT> orderGroups,
        java.util.List<org.melmetra.lifestock.kernel.interface1.jmi1.OrderT> orders,
        java.util.List<org.melmetra.lifestock.kernel.interface1.jmi1.ProductFilterT> productFilters,
        java.util.List<org.melmetra.lifestock.kernel.interface1.jmi1.ProductT> products,
        int status
    );

    /**
     * Builds the query type for InterfaceApp_V1 instances, parallel to createMdcInterface_V1Query
     * and createSegmentQuery.
     */
    public InterfaceApp_V1Query createInterfaceApp_V1Query(
    );

    /**
     * values comes before name.
     */
    public org.melmetra.lifestock.kernel.interface1.jmi1.KeywordListT createKeywordListT(
        java.util.List<java.lang.String> values,
        java.lang.String name
    );

    /**
     * Latitude is the first argument and longitude the second, the reverse of the order in the
     * type name.
     */
    public org.melmetra.lifestock.kernel.interface1.jmi1.LngLatT createLngLatT(
        java.math.BigDecimal latitude,
        java.math.BigDecimal longitude
    );

    /**
     * locationType is a boxed Integer, and ofBusinessId is the last of the three Strings.
     */
    public org.melmetra.lifestock.kernel.interface1.jmi1.LocationT createLocationT(
        java.lang.String ean,
        java.lang.Integer locationType,
        java.lang.String name,
        java.lang.String ofBusinessId
    );

    public MdcInterface_V1Query createMdcInterface_V1Query(
    );

    /**
     * Takes only the three descriptor fields; createMediaT takes the same three after a leading
     * content byte array.
     */
    public org.melmetra.lifestock.kernel.interface1.jmi1.MediaInfoT createMediaInfoT(
        java.lang.String mediaId,
        java.lang.String mimeType,
        java.lang.String name
    );

    /**
     * content comes first, so this is the struct createPutMediaParams carries when media bytes are
     * uploaded.
     */
    public org.melmetra.lifestock.kernel.interface1.jmi1.MediaT createMediaT(
        byte[] content,
        java.lang.String mediaId,
        java.lang.String mimeType,
        java.lang.String name
    );

    /**
     * breakFrom and breakUntil are both Dates, so passing them swapped compiles.
     */
    public org.melmetra.lifestock.kernel.interface1.jmi1.OrderGroupAssignmentT createOrderGroupAssignmentT(
        java.util.Date breakFrom,
        java.util.Date breakUntil,
        java.lang.String groupId,
        java.lang.Integer sequenceNumber
    );

    /**
     * groupType is the only primitive, so it must always be given a value.
     */
    public org.melmetra.lifestock.kernel.interface1.jmi1.OrderGroupT createOrderGroupT(
        java.lang.String assignedToResourceId,
        java.lang.String description,
        int groupType,
        java.lang.String id,
        java.lang.String name,
        java.util.Date plannedExecutionAt
    );

    /**
     * maxQuantity precedes minQuantity here, and both are BigDecimal, so the two bounds are easy
     * to swap.
     */
    public org.melmetra.lifestock.kernel.interface1.jmi1.OrderPositionT createOrderPositionT(
        java.math.BigDecimal maxQuantity,
        java.math.BigDecimal minQuantity,
        java.lang.String positionId,
        java.lang.String productId,
        java.math.BigDecimal quantity
    );

    /**
     * The groupAssignments argument is read back through OrderT.getGroups(), not through a getter
     * named after the argument.
     */
    public org.melmetra.lifestock.kernel.interface1.jmi1.OrderT createOrderT(
        java.lang.String assignedToResourceId,
        java.util.List<org.melmetra.lifestock.kernel.interface1.jmi1.LngLatT> coordinates,
        java.lang.String customerReference,
        java.lang.String detailsDocument,
        java.util.List<org.melmetra.lifestock.kernel.interface1.jmi1.OrderGroupAssignmentT> groupAssignments,
        java.util.List<java.lang.String> keywords,
        java.lang.String name,
        java.util.Date orderDate,
        java.lang.String orderId,
        java.lang.String partnerId,
        java.lang.String partnerName,
        java.math.BigDecimal plannedDurationHrs,
        java.util.List<org.melmetra.lifestock.kernel.interface1.jmi1.OrderPositionT> positions,
        java.lang.String relatedProductName,
        java.lang.String searchKey
    );

    /**
     * Eighteen fields, none of them primitive; the four lastSync Dates sit next to each other in
     * the order config, contacts, contracts, products.
     */
    public org.melmetra.lifestock.kernel.interface1.jmi1.PingParams createPingParams(
        java.lang.String androidRelease,
        java.lang.Integer appVersionCode,
        java.lang.String appVersionName,
        java.lang.String deviceId,
        java.lang.String deviceManufacturer,
        java.lang.String deviceModel,
        java.lang.String firebaseId,
        java.util.Date lastSyncConfig,
        java.util.Date lastSyncContacts,
        java.util.Date lastSyncContracts,
        java.util.Date lastSyncProducts,
        java.lang.String locale,
        java.util.Date oldestOpenReportDate,
        java.lang.String oldestOpenReportPartner,
        java.lang.Integer openReportCount,
        java.lang.Boolean recordingTrace,
        java.lang.String reporter,
        java.lang.String resource
    );

    /**
     * A single primitive int status.
     */
    public org.melmetra.lifestock.kernel.interface1.jmi1.PingResult createPingResult(
        int status
    );

    public org.melmetra.lifestock.kernel.interface1.jmi1.ProductFilterT createProductFilterT(
        java.lang.String id,
        java.lang.String name,
        java.lang.String partnerId
    );

    /**
     * Thirty-five positional arguments; configItems is read back through
     * ProductT.getConfiguration(), and lastCalfIds sits between maxQuantity and minQuantity, so
     * the two bounds are not adjacent.
     */
    public org.melmetra.lifestock.kernel.interface1.jmi1.ProductT createProductT(
        java.lang.String alternateNumber,
        java.util.Date birthDate,
        java.lang.String breed,
        java.util.List<java.lang.String> tags,
        java.util.List<java.lang.String> animalIds,
        java.util.List<org.melmetra.lifestock.kernel.interface1.jmi1.ConfigItemT> configItems,
        java.math.BigDecimal defaultQuantity,
        java.lang.String descriptionExternal,
        java.lang.String descriptionInternal,
        java.lang.String ean,
        java.lang.String gender,
        java.lang.String imageId,
        java.lang.String lastCalfNr,
        java.util.Date lastCalfingDate,
        java.math.BigDecimal lastWeight,
        java.util.Date lastWeightingDate,
        java.util.List<java.lang.String> motherAnimalIds,
        java.math.BigDecimal maxQuantity,
        java.util.List<java.lang.String> lastCalfIds,
        java.math.BigDecimal minQuantity,
        java.lang.String motherNr,
        java.lang.String name,
        java.util.List<java.lang.String> ownerIds,
        java.lang.String ownerId,
        java.lang.String ownerName,
        java.math.BigDecimal pricePerUnit,
        java.lang.String productId,
        java.lang.Integer productType,
        java.lang.String responsibleId,
        java.lang.String responsibleName,
        java.math.BigDecimal salesTaxRate,
        java.lang.String serialNumber,
        java.lang.String sortKey,
        java.lang.String uomName,
        java.lang.Boolean worktime
    );

    /**
     * media is built by createMediaT; PutMediaParams$_CC.$default$getMedia returns it as the cci2
     * MediaT.
     */
    public org.melmetra.lifestock.kernel.interface1.jmi1.PutMediaParams createPutMediaParams(
        java.lang.String contractId,
        org.melmetra.lifestock.kernel.interface1.jmi1.MediaT media
    );

    /**
     * zip is a String here but an int in createAddressT; service is the only primitive field.
     */
    public org.melmetra.lifestock.kernel.interface1.jmi1.RegistrationParams createRegistrationParams(
        java.lang.String alias,
        java.lang.String business,
        java.lang.String city,
        java.lang.String email,
        java.lang.String firstName,
        java.lang.String gender,
        java.lang.String lastName,
        java.lang.String phoneNumber,
        int service,
        java.lang.String street,
        java.lang.String streetNumber,
        java.lang.String userIdToken,
        java.lang.String zip
    );

    /**
     * Returned by both register and activate.
     */
    public org.melmetra.lifestock.kernel.interface1.jmi1.RegistrationResult createRegistrationResult(
        java.lang.String principalName,
        int status
    );

    /**
     * deviceId precedes loginId, the opposite order to createCheckLoginParams.
     */
    public org.melmetra.lifestock.kernel.interface1.jmi1.ReserveDeviceParams createReserveDeviceParams(
        java.lang.String deviceId,
        java.lang.String loginId
    );

    /**
     * name precedes resourceId.
     */
    public org.melmetra.lifestock.kernel.interface1.jmi1.ResourceT createResourceT(
        java.lang.String name,
        java.lang.String resourceId
    );

    public SegmentQuery createSegmentQuery(
    );

    /**
     * data carries the trace as a byte array, paired with the traceFrom and traceUntil Dates.
     */
    public org.melmetra.lifestock.kernel.interface1.jmi1.SubmitLocationTraceParams createSubmitLocationTraceParams(
        byte[] data,
        java.lang.String deviceId,
        java.util.Date traceFrom,
        java.util.Date traceUntil
    );

    /**
     * Accepted by updateContract on both MdcInterface_V1 and InterfaceApp_V1;
     * UpdateContractParams$_CC exposes getContract() as the cci2 ContractT.
     */
    public org.melmetra.lifestock.kernel.interface1.jmi1.UpdateContractParams createUpdateContractParams(
        org.melmetra.lifestock.kernel.interface1.jmi1.ContractT contract
    );

    /**
     * Only an int status is returned; the ContractT is not echoed back.
     */
    public org.melmetra.lifestock.kernel.interface1.jmi1.UpdateContractResult createUpdateContractResult(
        int status
    );
        
}
