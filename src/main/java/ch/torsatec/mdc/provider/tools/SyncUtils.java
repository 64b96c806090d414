/*
 * Turns one server configuration item into a ContentProvider insert into the given config
 * directory, one column per item field. Values are written as given, except that booleans become 1
 * or 0, decimals become doubles and dates become epoch milliseconds; a null stays null.
 */
package ch.torsatec.mdc.provider.tools;

import android.content.ContentProviderOperation;
import android.net.Uri;

import org.melmetra.lifestock.kernel.interface1.cci2.ConfigItemT;

public final class SyncUtils {

    private SyncUtils() {
    }

    /**
     * Insert of a server configuration item into a ".../config" directory (of a contract type or a product);
     * dates are stored in ms, booleans as 0/1.
     */
    public static ContentProviderOperation createAddConfigItemOperation(Uri configUri, ConfigItemT item) {
        ContentProviderOperation.Builder b = ContentProviderOperation.newInsert(configUri);
        b.withValue("configType", item.getConfigurationType());
        b.withValue("datatype", item.getDataType());
        b.withValue("configEditor", item.getEditor());
        // need, needL and needU carry the server's values; the Need enum's ordinal matches them.
        b.withValue("need", item.getNeed());
        b.withValue("needL", item.getNeedLoad());
        b.withValue("needU", item.getNeedUnload());
        b.withValue("priority", item.getPriority());
        b.withValue("label", item.getLabel());
        b.withValue("uom", item.getUom());
        b.withValue("inputMask", item.getInputMask());
        b.withValue("valueMap", item.getValueMap());
        b.withValue("minLen", item.getMinLen());
        b.withValue("maxLen", item.getMaxLen());
        // toInt keeps null distinct from false: null stays null, true becomes 1, false becomes 0.
        b.withValue("lastEnteredAsDefault", toInt(item.isLastEnteredAsDefault()));
        b.withValue("booleanValue", toInt(item.isBooleanValue()));
        b.withValue("stringValue", item.getStringValue());
        b.withValue("integerValue", item.getIntegerValue());
        b.withValue("decimalValue", item.getDecimalValue() == null ? null : item.getDecimalValue().doubleValue());
        // getTime() gives epoch milliseconds, the unit of the stored dates.
        b.withValue("datetimeValue", item.getDateTimeValue() == null ? null : item.getDateTimeValue().getTime());
        // Allows a batch applying many of these inserts to yield its transaction after this one,
        // so a large sync does not block other database access throughout.
        b.withYieldAllowed(true);
        return b.build();
    }

    private static Integer toInt(Boolean b) {
        return b == null ? null : b ? 1 : 0;
    }
}
