/*
 * Turns server configuration objects (businesses, contract types, orders, order groups and their
 * group assignments) into content-provider operations that bring the local tables in line with the
 * server. Most add, update and delete methods only queue ContentProviderOperations on the caller's
 * BatchOperation. A few call batch.execute() partway through, because a later step needs a row
 * that must already be stored, such as the URI of a new order or the business row a logo is
 * written to. Update methods reconcile: they read the existing local rows, update or insert each
 * incoming entry, then queue deletes for rows the server no longer sends. The lookup helpers query
 * the provider directly and translate server ids into local _id values, returning -1 when no row
 * matches.
 */
package ch.torsatec.mdc.provider.config.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import ch.torsatec.mdc.common.settings.Preferences;
import ch.torsatec.mdc.provider.config.Configuration;
import ch.torsatec.mdc.provider.products.Products;
import ch.torsatec.mdc.provider.sync.BatchOperation;
import ch.torsatec.mdc.provider.tools.SyncUtils;

import java.io.OutputStream;
import java.util.Currency;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.melmetra.lifestock.kernel.interface1.jmi1.BusinessConfigT;
import org.melmetra.lifestock.kernel.interface1.jmi1.ConfigItemT;
import org.melmetra.lifestock.kernel.interface1.jmi1.ContractTypeT;
import org.melmetra.lifestock.kernel.interface1.jmi1.KeywordListT;
import org.melmetra.lifestock.kernel.interface1.jmi1.LngLatT;
import org.melmetra.lifestock.kernel.interface1.jmi1.MediaInfoT;
import org.melmetra.lifestock.kernel.interface1.jmi1.OrderGroupAssignmentT;
import org.melmetra.lifestock.kernel.interface1.jmi1.OrderGroupT;
import org.melmetra.lifestock.kernel.interface1.jmi1.OrderPositionT;
import org.melmetra.lifestock.kernel.interface1.jmi1.OrderT;
import org.melmetra.lifestock.kernel.interface1.jmi1.ResourceT;

/**
 * Stateless holder of static helpers; the only field is the log tag.
 */
public final class ConfigManager {

	private static String TAG = "ConfigManager";

	
	/**
	 * Reads the serverId column of every business row. The array is sized from the cursor's row
	 * count and filled in cursor order; a null cursor yields an empty array.
	 */
	public static String[] getBusinessServerIds(Context ctx) {
		Cursor recs = ctx.getContentResolver().query(Configuration.Business.CONTENT_URI, new String[]{"serverId"}, null,null,null);
		if(recs!=null) {
			String[] res = new String[recs.getCount()];
			int ix=0;
			try {
				while(recs.moveToNext()) {
					res[ix++] = recs.getString(0);
				}
			} finally {
				recs.close();
			}
			return res;
		}
		return new String[0];
	}
	
	/**
	 * Collects the distinct order server ids that appear in the order-group assignment table. The
	 * set removes repeats because an order has one assignment row per group, e.g. an order in
	 * groups A and B appears twice but is returned once; the array order follows the HashSet, not
	 * the table.
	 */
	public static String[] getOrderIds(Context ctx) {
		Cursor recs = null;
		try {
			recs = ctx.getContentResolver().query(Configuration.OrderGroupAssignment.CONTENT_URI, new String[]{"orderServerId"}, null, null, null);
			Set<String> ids = new HashSet<String>();
			while(recs.moveToNext()) {
				ids.add(recs.getString(0));
			}
			return ids.toArray(new String[0]);
		} finally {
			// Errors while closing are swallowed so that closing never replaces the result or
			// exception of the try block.
			try {
				recs.close();
			} catch (Exception e2) {}
		}
	}
	/**
	 * Same shape as getBusinessServerIds, applied to contract-type rows.
	 */
	public static String[] getContractTypeServerIds(Context ctx) {
		Cursor recs = ctx.getContentResolver().query(Configuration.ContractType.CONTENT_URI, new String[]{"serverId"}, null,null,null);
		if(recs!=null) {
			String[] res = new String[recs.getCount()];
			int ix=0;
			try {
				while(recs.moveToNext()) {
					res[ix++] = recs.getString(0);
				}
			} finally {
				recs.close();
			}
			return res;
		}
		return new String[0];
	}
	
	/**
	 * Finds the local _id of the assignment linking an order and a group, both given by server id;
	 * the first matching row wins and -1 means no such assignment. updateOrder treats any value
	 * above zero as an existing assignment.
	 */
	public static long lookupAssignmentId(Context ctx, String orderId, String groupId) {
		Cursor recs = null;
		try {
			recs = ctx.getContentResolver().query(Configuration.OrderGroupAssignment.CONTENT_URI, new String[]{"_id"}, 
					"orderServerId = ? AND groupServerId = ?", 
					new String[]{orderId, groupId}, null);
			return recs.moveToNext() ? recs.getLong(0) : -1;
		} finally {
			try {
				recs.close();
			} catch (Exception e2) {}
		}
	}

	/**
	 * Maps an order server id to its local _id, or -1 if the order row is not stored yet;
	 * addGroupAssignment writes this value, so the order must already be inserted when it runs.
	 */
	public static long lookupOrderId(Context ctx, String orderId) {
		Cursor recs = null;
		try {
			recs = ctx.getContentResolver().query(Configuration.Order.CONTENT_URI, new String[]{"_id"}, 
					"serverId = ? ",
					new String[]{orderId}, null);
			return recs.moveToNext() ? recs.getLong(0) : -1;
		} finally {
			try {
				recs.close();
			} catch (Exception e2) {}
		}
	}
	/**
	 * Maps a group server id to its local _id, or -1 when unknown; used by addGroupAssignment and
	 * deleteGroup.
	 */
	public static long lookupGroupId(Context ctx, String groupId) {
		Cursor recs = null;
		try {
			recs = ctx.getContentResolver().query(Configuration.OrderGroup.CONTENT_URI, new String[]{"_id"}, 
					"serverId = ? ",
					new String[]{groupId}, null);
			return recs.moveToNext() ? recs.getLong(0) : -1;
		} finally {
			try {
				recs.close();
			} catch (Exception e2) {}
		}
	}
	/**
	 * Syncs an existing business. It queues an update of the business row addressed by server id,
	 * then reconciles coordinates, keyword lists, resources and business media, writes the logo,
	 * and updates the stored currency preference.
	 */
	public static void updateBusiness(Context ctx, BusinessConfigT business, BatchOperation batch) throws Exception {
		Log.i(TAG, "update " + business.getBusinessId());
		
		// business
		Uri bsnsUri = Uri.withAppendedPath(Configuration.Business.CONTENT_URI, business.getBusinessId());
		// The business row is addressed by appending the server business id to the content URI,
		// not by a local _id.
		ContentProviderOperation.Builder b = ContentProviderOperation.newUpdate(bsnsUri);
		b.withValue("name", business.getBusinessName());
		b.withValue("vatNumber", business.getVatNumber());
		b.withValue("address", business.getBusinessAddress());
		b.withValue("clientEmployeesGroupId", business.getClientEmployeeGroupId());
		b.withValue("settingsProtection", business.getSettingsProtection());
		batch.add(b.build());

				
		// business coordinates
		ctx.getContentResolver().delete(Configuration.BusinessCoordinates.CONTENT_URI, null, null);
		
		// The old coordinates were deleted right away through the resolver, not through the batch,
		// so that delete takes effect before any insert queued here is applied; every server
		// coordinate is then inserted anew, with latitude and longitude stored as doubles.
		for(LngLatT e : business.getCoordinates()) {
			b = ContentProviderOperation.newInsert(Configuration.BusinessCoordinates.CONTENT_URI);
			b.withValue("lat", e.getLatitude().doubleValue());
			b.withValue("lng", e.getLongitude().doubleValue());
			batch.add(b.build());
		}

		// keywordlist
		Cursor existingKw = null;
		// Local keyword lists keyed by name; the name acts as the identity of a keyword row.
		// Entries still in this map after the loop below are lists the server no longer sends.
		Map<String, Long> kwIdsByName = new HashMap<String, Long>();
		try {
			existingKw = ctx.getContentResolver().query(Configuration.Keywords.CONTENT_URI, new String[]{"_id", "name"}, null, null, null);
			while(existingKw.moveToNext()) {
				kwIdsByName.put(existingKw.getString(1), existingKw.getLong(0));
			}
		} finally {
			try {
				existingKw.close();
			} catch (Exception e2) {}
		}
		// Each server list is joined with "##", e.g. keywords [red, green, blue] become
		// "red##green##blue" and an empty list becomes "". A name already stored is updated
		// through its _id, otherwise inserted. Because the name is removed from the map once
		// handled, a second list with the same name in the server data is inserted as another row.
		for (KeywordListT kl : business.getKeywordList()) {
			Log.d(TAG, "Kw:" + kl.getName());
			String sep = "";
			StringBuilder kwl = new StringBuilder();
			for (String k : kl.getKeywords()) {
				kwl.append(sep + k);
				sep = "##";
			}
			
			if(!kwIdsByName.containsKey(kl.getName())) {
				b = ContentProviderOperation.newInsert(Configuration.Keywords.CONTENT_URI);
				b.withValue("name", kl.getName());
				b.withValue("keywordlist", kwl.toString());
				batch.add(b.build());
			} else {
				b = ContentProviderOperation.newUpdate(ContentUris.withAppendedId(Configuration.Keywords.CONTENT_URI, kwIdsByName.get(kl.getName())));
				b.withValue("name", kl.getName());
				b.withValue("keywordlist", kwl.toString());
				batch.add(b.build());
			}
			kwIdsByName.remove(kl.getName());
		}
		
		// Whatever is left had no counterpart on the server and is deleted.
		for(Long id : kwIdsByName.values()) {
			batch.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(Configuration.Keywords.CONTENT_URI, id)).build());
		}
		
		// resources
		Map<String, Long> resourceIdByServerId = new HashMap<String, Long>();
		// Same reconciliation as for keywords, but keyed by resource serverId.
		Cursor localResources = null;
		try {
			localResources = ctx.getContentResolver().query(Configuration.Resource.CONTENT_URI, new String[]{"_id", "serverId"}, null,null,null);
			while(localResources.moveToNext()) {
				resourceIdByServerId.put(localResources.getString(1), localResources.getLong(0));
			}
		} finally {
			try {
				localResources.close();
			} catch (Exception e2) {}
		}
		// sortKey records the position in the server's list, counting from 0 for inserts and
		// updates alike, so resources [X, Y, Z] get 0, 1 and 2 whatever their previous local
		// order.
		int rix = 0;
		for(ResourceT r : business.getResources()) {
			if(!resourceIdByServerId.containsKey(r.getResourceId())) {
				b = ContentProviderOperation.newInsert(Configuration.Resource.CONTENT_URI);
				b.withValue("serverId", r.getResourceId());
				b.withValue("name", r.getName());
				b.withValue("sortKey", rix++);
				batch.add(b.build());
			} else {
				b = ContentProviderOperation.newUpdate(ContentUris.withAppendedId(Configuration.Resource.CONTENT_URI, resourceIdByServerId.get(r.getResourceId())));
				b.withValue("name", r.getName());
				b.withValue("sortKey", rix++);
				batch.add(b.build());
			}
			resourceIdByServerId.remove(r.getResourceId());
		}
				
		// remove resources no longer on the server
		for(Long idToDelete : resourceIdByServerId.values()) {
			batch.add(ContentProviderOperation.newDelete(
					ContentUris.withAppendedId(Configuration.Resource.CONTENT_URI, idToDelete)).build());
		}
		// store logo
		if(business.getLogo()!=null && business.getLogo().length>0) {
			// The queued operations are executed before the logo is written, so the business row
			// is stored and current when an output stream is opened on its URI, and the logo bytes
			// become the row's content. With no logo (null or zero bytes) nothing is executed here
			// and the operations stay queued.
			batch.execute();
			OutputStream os = ctx.getContentResolver().openOutputStream(bsnsUri);
			os.write(business.getLogo());
			os.close();
		}
		
		
		Cursor existingMedia = null;
		try {
			// Media are only pruned here: the set holds the media ids the server still lists, and
			// each local business media row whose serverId is missing from it gets a delete. No
			// media rows are inserted by this method.
			List<MediaInfoT> toBeAdded = business.getMediaInfo();
			Set<String> existingSet = new HashSet<String>();
			for(MediaInfoT e : toBeAdded) {
				existingSet.add(e.getMediaId());
			}
			
			
			existingMedia = ctx.getContentResolver().query(Configuration.Media.BUSINESS_MEDIA_URI, new String[]{"_id", "serverId"}, null,null,null);
			while(existingMedia.moveToNext()) {
				if(!existingSet.contains(existingMedia.getString(1))) { // no longer on server -> remove
					batch.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(Configuration.Media.BUSINESS_MEDIA_URI, existingMedia.getLong(0))).build());
				}
			}
		} finally {
			try {
				existingMedia.close();
			} catch (Exception e2) {}
		}

		// A missing server currency falls back to "CHF". The preference is written only when the
		// code differs from the stored one; Currency.getInstance throws IllegalArgumentException
		// for a code it does not know, which ends this method with that exception.
		String newCurrency = business.getCurrency() != null ? business.getCurrency() : "CHF";
		
		if(!newCurrency.equals(Preferences.getCurrency(ctx).getCurrencyCode())) {
			Preferences.Editor ed = Preferences.getEditor(ctx);
			ed.setCurrency(Currency.getInstance(newCurrency));
			ed.apply();
		}
	}

	
	/**
	 * Inserts a business that has no local row yet: the business row, its coordinates, keyword
	 * lists and resources are all queued as inserts, with no reconciliation against existing rows.
	 */
	public static void addBusiness(Context ctx, BusinessConfigT business, BatchOperation batch) throws Exception {
		Log.i(TAG, "add " + business.getBusinessId());
		
		// business
		ContentProviderOperation.Builder b = ContentProviderOperation.newInsert(Configuration.Business.CONTENT_URI);
		b.withValue("serverId", business.getBusinessId());
		b.withValue("name", business.getBusinessName());
		b.withValue("vatNumber", business.getVatNumber());
		b.withValue("address", business.getBusinessAddress());
		b.withValue("settingsProtection", business.getSettingsProtection());
		// clientEmployeesGroupId is only set when present, so a null leaves the column to the
		// provider's default instead of writing null as updateBusiness does.
		if(business.getClientEmployeeGroupId()!=null) {
			b.withValue("clientEmployeesGroupId", business.getClientEmployeeGroupId());
		}
		batch.add(b.build());
		
		
		
		// business coordinates
		for(LngLatT e : business.getCoordinates()) {
			b = ContentProviderOperation.newInsert(Configuration.BusinessCoordinates.CONTENT_URI);
			b.withValue("lat", e.getLatitude().doubleValue());
			b.withValue("lng", e.getLongitude().doubleValue());
			batch.add(b.build());
		}
		
		// keywordlist
		for(KeywordListT e : business.getKeywordList()) {
			// Keyword lists are joined with "##" just as in updateBusiness, so both paths store
			// the same format.
			b = ContentProviderOperation.newInsert(Configuration.Keywords.CONTENT_URI);
			b.withValue("name", e.getName());
			String sep = "";
			StringBuilder kwl = new StringBuilder();
			for (String k : e.getKeywords()) {
				kwl.append(sep + k);
				sep = "##";
			}
			b.withValue("keywordlist", kwl.toString());
			batch.add(b.build());
		}
		
		// resources
		int rix = 0;
		// sortKey follows the server order from 0, matching updateBusiness.
		for(ResourceT r : business.getResources()) {
			b = ContentProviderOperation.newInsert(Configuration.Resource.CONTENT_URI);
			b.withValue("serverId", r.getResourceId());
			b.withValue("name", r.getName());
			b.withValue("sortKey", rix++);
			batch.add(b.build());
		}
		
				
		// store logo
		Uri businessUri = Uri.withAppendedPath(Configuration.Business.CONTENT_URI, business.getBusinessId());
		// The queued inserts are executed first so the business row exists at businessUri before
		// its logo stream is opened.
		if(business.getLogo()!=null && business.getLogo().length>0) {
			batch.execute();
			OutputStream os = ctx.getContentResolver().openOutputStream(businessUri);
			os.write(business.getLogo());
			os.close();
		}

		// Same currency fallback and compare-before-write as in updateBusiness.
		String newCurrency = business.getCurrency() != null ? business.getCurrency() : "CHF";
		
		if(!newCurrency.equals(Preferences.getCurrency(ctx).getCurrencyCode())) {
			Preferences.Editor ed = Preferences.getEditor(ctx);
			ed.setCurrency(Currency.getInstance(newCurrency));
			ed.apply();
		}
		
	}
	/**
	 * Queues the delete of a business addressed by its server id; yielding is allowed at this
	 * operation, letting the provider yield its transaction here during a long batch.
	 */
	public static void deleteBusiness(Context ctx, String ref, BatchOperation batch) {
		Log.i(TAG, "remove " + ref);
		ContentProviderOperation.Builder b = ContentProviderOperation.newDelete(Uri.withAppendedPath(Configuration.Business.CONTENT_URI, ref));
		b.withYieldAllowed(true);
		batch.add(b.build());
	}

	
	/**
	 * Updates a contract-type row addressed by server id, then replaces its config items: all
	 * existing items under the contract type are deleted and every server item is added again,
	 * rather than matched one by one.
	 */
	public static void updateContractType(Context ctx, ContractTypeT contractType, BatchOperation batch) throws Exception {
		Log.i(TAG, "update " + contractType.getName());
		
		// contractType
		Uri ct2Uri = Uri.withAppendedPath(Configuration.ContractType.CONTENT_URI, contractType.getContractTypeId());
		ContentProviderOperation.Builder b = ContentProviderOperation.newUpdate(ct2Uri);
		b.withValue("name", contractType.getName());
		b.withValue("productClassificationId", contractType.getProductClassificationId());
		b.withValue("extendedProductClassificationId", contractType.getExtendedProductClassificationId());
		b.withValue("productClassificationName", contractType.getProductClassificationName());
		b.withValue("productClassificationAutoId", contractType.getProductClassificationAutoId());
		b.withValue("productClassificationAutoName", contractType.getProductClassificationAutoName());
		b.withValue("clientGroupId", contractType.getClientGroupId());
		b.withValue("clientGroupName", contractType.getClientGroupName());
		b.withValue("thirdpartyGroupId", contractType.getThirdpartyGroupId());
		b.withValue("thirdpartyGroupName", contractType.getThirdpartyGroupName());
		b.withValue("thirdpartyLabel", contractType.getThirdpartyLabel());
		b.withValue("relatedProductClassificationId", contractType.getRelatedProductClassificationId());
		b.withValue("relatedProductClassificationName", contractType.getRelatedProductClassificationName());
		// Nullable server values get defaults: calculationRule becomes 0 and the boolean flags
		// false when null. Values such as canCreateOrder are passed through as they are, null
		// included.
		b.withValue("calculationRule", (contractType.getCalculationRule() != null ? contractType.getCalculationRule() : 0));
		b.withValue("sticky", (contractType.isSticky() != null ? contractType.isSticky() : false));
		b.withValue("shortenedPositionCreation", (contractType.isShortenedPositionCreation() != null ?  contractType.isShortenedPositionCreation() : false));
		b.withValue("relatedProdCustSpec", (contractType.isRelatedProductIsCustomerSpecific() != null ?  contractType.isRelatedProductIsCustomerSpecific() : false));
		b.withValue("reportType", contractType.getReportType());
		b.withValue("orderGroupId", contractType.getOrderGroupId());
		b.withValue("orderGroupName", contractType.getOrderGroupName());
		b.withValue("canCreateOrder", contractType.isCanCreateOrder());
		b.withValue("canCreateRelatedProduct", contractType.isCanCreateRelatedProduct());
		b.withValue("createScheduledPositionsWithQuantity", contractType.isCreateDispoPositionsWithQuantity());
		b.withValue("copyOrderPositions", contractType.isCopyOrderPositions() != null ? contractType.isCopyOrderPositions() : false);
		b.withValue("transferToStore", contractType.getInventoryBookings());
		// Priority is narrowed to a short; a null priority stores 0.
		b.withValue("orderingPriority", contractType.getPriority() != null ? contractType.getPriority().shortValue() : 0);
		b.withValue("backdatingDays", contractType.getAllowedBackdatingDays());
		b.withValue("positionTemplateId", contractType.getPositionTemplate());
		b.withValue("contractTypeType", contractType.getContractTypeType());
		// Add-on codes are joined with commas, e.g. [3, 7, 12] gives "3,7,12"; no add-ons gives an
		// empty string.
		String addOns = "";
		String addOnSep = "";
		for(Integer c : contractType.getAddOn()) {
			addOns = addOns + addOnSep + Integer.toString(c);
			addOnSep=",";
		}
		b.withValue("addOns", addOns);

		batch.add(b.build());
		
		
		// config items
		final Uri cticUri = Configuration.ConfigContractType.contentUri(ct2Uri);
		// The delete is queued before the inserts in the same batch, so the new items are not
		// removed again when the batch runs.
		ContentProviderOperation.Builder deleteConfig = ContentProviderOperation.newDelete(cticUri);
		deleteConfig.withYieldAllowed(true);
		batch.add(deleteConfig.build());

		for(ConfigItemT i : contractType.getConfiguration()) {
			batch.add(SyncUtils.createAddConfigItemOperation(cticUri, i));
		}
		
	}
	
	/**
	 * Inserts a new contract type and its config items. Unlike updateContractType it has no
	 * server-id URI for the config items, so it executes the batch after queuing the insert to
	 * learn the new row's URI.
	 */
	public static void addContractType(Context ctx, ContractTypeT contractType, BatchOperation batch) throws Exception {
		Log.i(TAG, "add " + contractType.getName());
		
		// contractType
		ContentProviderOperation.Builder b = ContentProviderOperation.newInsert(Configuration.ContractType.CONTENT_URI);
		b.withValue("serverId", contractType.getContractTypeId());
		b.withValue("name", contractType.getName());
		b.withValue("productClassificationId", contractType.getProductClassificationId());
		b.withValue("extendedProductClassificationId", contractType.getExtendedProductClassificationId());
		b.withValue("productClassificationName", contractType.getProductClassificationName());
		b.withValue("productClassificationAutoId", contractType.getProductClassificationAutoId());
		b.withValue("productClassificationAutoName", contractType.getProductClassificationAutoName());
		b.withValue("clientGroupId", contractType.getClientGroupId());
		b.withValue("clientGroupName", contractType.getClientGroupName());
		b.withValue("thirdpartyGroupId", contractType.getThirdpartyGroupId());
		b.withValue("thirdpartyGroupName", contractType.getThirdpartyGroupName());
		b.withValue("thirdpartyLabel", contractType.getThirdpartyLabel());
		b.withValue("relatedProductClassificationId", contractType.getRelatedProductClassificationId());
		b.withValue("relatedProductClassificationName", contractType.getRelatedProductClassificationName());
		b.withValue("calculationRule", ((contractType.getCalculationRule() != null) ? contractType.getCalculationRule() : 0));
		b.withValue("sticky", (contractType.isSticky() != null ? contractType.isSticky() : false));
		b.withValue("shortenedPositionCreation", (contractType.isShortenedPositionCreation() != null ?  contractType.isShortenedPositionCreation() : false));
		b.withValue("reportType", contractType.getReportType());
		b.withValue("orderGroupId", contractType.getOrderGroupId());
		b.withValue("orderGroupName", contractType.getOrderGroupName());
		b.withValue("canCreateOrder", contractType.isCanCreateOrder());
		b.withValue("createScheduledPositionsWithQuantity", contractType.isCreateDispoPositionsWithQuantity());
		b.withValue("canCreateRelatedProduct", contractType.isCanCreateRelatedProduct());
		b.withValue("relatedProdCustSpec", (contractType.isRelatedProductIsCustomerSpecific() != null ?  contractType.isRelatedProductIsCustomerSpecific() : false));
		b.withValue("copyOrderPositions", contractType.isCopyOrderPositions() != null ? contractType.isCopyOrderPositions() : false);
		b.withValue("transferToStore", contractType.getInventoryBookings());
		b.withValue("orderingPriority", contractType.getPriority() != null ? contractType.getPriority().shortValue() : 0);
		b.withValue("backdatingDays", contractType.getAllowedBackdatingDays());
		b.withValue("positionTemplateId", contractType.getPositionTemplate());
		b.withValue("contractTypeType", contractType.getContractTypeType());
		String addOns = "";
		String addOnSep = "";
		for(Integer c : contractType.getAddOn()) {
			addOns = addOns + addOnSep + Integer.toString(c);
			addOnSep=",";
		}
		b.withValue("addOns", addOns);
		
		batch.add(b.build());
		
		List<Uri> res = batch.execute();
		
		// The contract-type insert is the last operation queued before execute, and its URI is
		// taken from the end of the returned list; the config items are then queued under that
		// row's config sub-URI.
		Uri cticUri = Configuration.ConfigContractType.contentUri(res.get(res.size()-1));
		
		for(ConfigItemT i : contractType.getConfiguration()) {
			batch.add(SyncUtils.createAddConfigItemOperation(cticUri, i));
		}

	}
	public static void deleteContractType(Context ctx, String ref, BatchOperation batch) {
		Log.i(TAG, "remove " + ref);
		ContentProviderOperation.Builder b = ContentProviderOperation.newDelete(Uri.withAppendedPath(Configuration.ContractType.CONTENT_URI, ref));
		b.withYieldAllowed(true);
		batch.add(b.build());
	}
	

	/**
	 * Syncs an order that already has a local row, given by localOrderId. It updates the order
	 * fields, reconciles positions by server id, updates or adds group assignments and deletes
	 * those the server dropped, replaces coordinates and prunes media. Returns the order's local
	 * URI.
	 */
	public static Uri updateOrder(Context ctx, OrderT order, long localOrderId, BatchOperation batch) throws Exception {
		Log.i(TAG, "update " + order.getOrderId());
		Uri orderUri = ContentUris.withAppendedId(Configuration.Order.CONTENT_URI, localOrderId);
		
		ContentProviderOperation.Builder b = ContentProviderOperation.newUpdate(orderUri);
		b.withValue("name", order.getName());
		b.withValue("partnerId", order.getPartnerId());
		b.withValue("partnerName", order.getPartnerName());
		// orderDate is only written when present, so a missing date keeps the stored one, whereas
		// a missing plannedDurationHrs is written as null and clears the column.
		if(order.getOrderDate()!=null) {
			b.withValue("orderDate", order.getOrderDate().getTime());
		}
		b.withValue("customerReference", order.getCustomerReference());
		b.withValue("relatedProductName", order.getRelatedProductName());
		b.withValue("plannedDurationHrs", order.getPlannedDurationHrs()!=null?order.getPlannedDurationHrs().toString():null);
		b.withValue("searchKey", order.getSearchKey());
		b.withValue("resourceId", order.getAssignedToResourceId());
		batch.add(b.build());
		
		// positions
		Set<String> existingServerIds = new HashSet<String>();
		// existingServerIds holds the positions stored locally under this order, updatedServerIds
		// those the server sends; local ids absent from the second set are deleted after the loop.
		Set<String> updatedServerIds = new HashSet<String>();
		Cursor needUpdate = null;
		try {
			needUpdate = ctx.getContentResolver().query(Configuration.OrderPosition.contentUri(orderUri), new String[]{"serverId"}, null, null, null);
			while(needUpdate.moveToNext()) {
				existingServerIds.add(needUpdate.getString(0));
			}
		} finally {
			try {
				needUpdate.close();
			} catch (Exception ex) {
			}
		}
		
		for(OrderPositionT e : order.getPositions()) {
			updatedServerIds.add(e.getPositionId());
			// Positions are addressed under the order URI by their server id, not by local _id.
			Uri positionLocalUri = Uri.withAppendedPath(Configuration.OrderPosition.contentUri(orderUri), e.getPositionId());
			if(existingServerIds.contains(e.getPositionId())) {
				// On update a missing quantity is written as null to clear the old value; on
				// insert it is simply left out. Quantities are stored as strings.
				b = ContentProviderOperation.newUpdate(positionLocalUri);
				b.withValue("serverId", e.getPositionId());
				b.withValue("productId", e.getProductId());
				b.withValue("maxQuantity", e.getMaxQuantity()!=null?e.getMaxQuantity().toString():null);
				b.withValue("minQuantity", e.getMinQuantity()!=null?e.getMinQuantity().toString():null);
				b.withValue("quantity", e.getQuantity()!=null?e.getQuantity().toString():null);
				batch.add(b.build());
			} else {
				b = ContentProviderOperation.newInsert(Configuration.OrderPosition.contentUri(orderUri));
				b.withValue("serverId", e.getPositionId());
				b.withValue("productId", e.getProductId());
				if(e.getMaxQuantity()!=null) {
					b.withValue("maxQuantity", e.getMaxQuantity().toString());
				}
				if(e.getMinQuantity()!=null) {
					b.withValue("minQuantity", e.getMinQuantity().toString());
				}
				if(e.getQuantity()!=null) {
					b.withValue("quantity", e.getQuantity().toString());
				}
				batch.add(b.build());
			}
			

			// Queries the product for every position and asks for a product sync when it is
			// missing locally; the call does not wait for that sync.
			assertProduct(ctx, Uri.withAppendedPath(Products.Product.CONTENT_URI, e.getProductId()));
			

		}
		
		// remove unneeded
		for(String existingId : existingServerIds) {
			if(!updatedServerIds.contains(existingId)) {
				Uri positionUri = Uri.withAppendedPath(Configuration.OrderPosition.contentUri(orderUri), existingId);
				batch.add(ContentProviderOperation.newDelete(positionUri).build());
			}
		}
		


		
		Set<String> linkedGroups = new HashSet<String>();
		// add groups
		List<OrderGroupAssignmentT> groups = order.getGroups();
		// An assignment counts as existing when lookupAssignmentId returns a positive id;
		// otherwise a new one is queued. The lookup reads the provider immediately, so assignments
		// queued in this batch but not yet executed are not seen.
		for(OrderGroupAssignmentT g : groups) {
			linkedGroups.add(g.getGroupId());
			long id = lookupAssignmentId(ctx, order.getOrderId(), g.getGroupId());
			if(id > 0) {
				updateGroupAssignment(ctx, id, order, g, batch);
			} else {
				addGroupAssignment(ctx, order, g, batch);
			}
		}
		
		// Runs after the loop so linkedGroups holds every group the server sent for this order.
		deleteObsoleteAssignments(ctx, localOrderId, linkedGroups, batch);
		
		// coordinates
		Uri coordsUri = Configuration.OrderCoordinates.contentUri(orderUri);
		// Coordinates are deleted directly and re-inserted through the batch; here latitude and
		// longitude are stored as their string forms, unlike the doubles used for business
		// coordinates.
		ctx.getContentResolver().delete(coordsUri, null, null);
		
		for(LngLatT e : order.getCoordinates()) {
			b = ContentProviderOperation.newInsert(coordsUri);
			b.withValue("lat", e.getLatitude().toString());
			b.withValue("lng", e.getLongitude().toString());
			batch.add(b.build());
		}

		
		Cursor existingMedia = null;
		try {
			// Deletes media rows of this order whose serverId is no longer in the server's media
			// id list; media ids new to this device are not inserted here.
			List<String> toBeAdded = order.getMediaIds();
			
			existingMedia = ctx.getContentResolver().query(Configuration.Media.contentUri(orderUri), new String[]{"_id", "serverId"}, null,null,null);
			while(existingMedia.moveToNext()) {
				if(!toBeAdded.contains(existingMedia.getString(1))) { // no longer on server -> remove
					batch.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(Configuration.Media.contentUri(orderUri), existingMedia.getLong(0))).build());
				}
			}
		} finally {
			try {
				existingMedia.close();
			} catch (Exception e2) {}
		}

		
		return orderUri;
	}

	/**
	 * Checks whether the product row exists and, when the query returns no row, requests a sync of
	 * the "ch.torsatec.content.product" authority on the first account of type
	 * "ch.torsatec.account", with an empty extras bundle. With no such account nothing is
	 * requested.
	 */
	private static void assertProduct(Context ctx, Uri productUri) {
		Cursor c = null;
		try {
			c = ctx.getContentResolver().query(productUri, new String[]{"_id"}, null,null, null);
			if(!c.moveToNext()) { // product does not exist -> sync
				Account[] a = AccountManager.get(ctx).getAccountsByType("ch.torsatec.account");
				if(a.length>0) {
					ContentResolver.requestSync(a[0], "ch.torsatec.content.product", new Bundle());
				}
			}
		} finally {
			try {
				c.close();
			} catch (Exception e) {}
		}
	}
	
	
	/**
	 * Inserts a new order with its positions, group assignments and coordinates. The batch is
	 * executed twice: first to obtain the new order URI, then before the group assignments,
	 * because addGroupAssignment looks up the local order _id through the provider and would get
	 * -1 for a row still waiting in the batch.
	 */
	public static Uri addOrder(Context ctx, OrderT order, BatchOperation batch) throws Exception {
		Log.i(TAG, "add " + order.getOrderId());
		
		// order
		ContentProviderOperation.Builder b = ContentProviderOperation.newInsert(Configuration.Order.CONTENT_URI);
		b.withValue("serverId", order.getOrderId());
		b.withValue("name", order.getName());
		b.withValue("partnerId", order.getPartnerId());
		b.withValue("partnerName", order.getPartnerName());
		b.withValue("customerReference", order.getCustomerReference());
		b.withValue("relatedProductName", order.getRelatedProductName());
		b.withValue("resourceId", order.getAssignedToResourceId());
		// Optional fields are set only when present, so those columns keep the provider's
		// defaults.
		if(order.getOrderDate()!=null) {
			b.withValue("orderDate", order.getOrderDate().getTime());
		}
		if(order.getPlannedDurationHrs()!=null) {
			b.withValue("plannedDurationHrs", order.getPlannedDurationHrs().toString());
		}
		if(order.getSearchKey()!=null) {
			b.withValue("searchKey", order.getSearchKey());
		}
		batch.add(b.build());
		
		List<Uri> added = batch.execute();
		// The order insert is the last queued operation, so its URI is the last entry of the
		// returned list.
		Uri orderUri = added.get(added.size()-1);
		
		// add positions
		List<OrderPositionT> positions = order.getPositions();
		
		Uri addPosUri = Configuration.OrderPosition.contentUri(orderUri);
		for(OrderPositionT e : positions) {
			b = ContentProviderOperation.newInsert(addPosUri);
			b.withValue("serverId", e.getPositionId());
			b.withValue("productId", e.getProductId());
			if(e.getMaxQuantity()!=null) {
				b.withValue("maxQuantity", e.getMaxQuantity().toString());
			}
			if(e.getMinQuantity()!=null) {
				b.withValue("minQuantity", e.getMinQuantity().toString());
			}
			if(e.getQuantity()!=null) {
				b.withValue("quantity", e.getQuantity().toString());
			}
			batch.add(b.build());
			

			assertProduct(ctx, Uri.withAppendedPath(Products.Product.CONTENT_URI, e.getProductId()));

			
		}
		
		// add groups
		batch.execute();
		for(OrderGroupAssignmentT e : order.getGroups()) {
			addGroupAssignment(ctx, order, e, batch);
		}
		
		
		// These coordinate inserts, like the group assignments above, are only queued; they reach
		// the provider when the batch is next executed.
		List<LngLatT> coordinates = order.getCoordinates();
		Uri addCoordsUri = Configuration.OrderCoordinates.contentUri(orderUri);
		for(LngLatT e : coordinates) {
			b = ContentProviderOperation.newInsert(addCoordsUri);
			b.withValue("lat", e.getLatitude().toString());
			b.withValue("lng", e.getLongitude().toString());
			batch.add(b.build());
		}

		return orderUri;
	}

	/**
	 * Queues an assignment row holding both server ids and the matching local ids. The local ids
	 * are resolved now through lookupOrderId and lookupGroupId, so both rows must already be
	 * stored; an unknown id is written as -1. The break window is written only when both bounds
	 * are present.
	 */
	public static void addGroupAssignment(Context ctx, OrderT order, OrderGroupAssignmentT e, BatchOperation batch) {
		ContentProviderOperation.Builder b = ContentProviderOperation.newInsert(Configuration.OrderGroupAssignment.CONTENT_URI);
		b.withValue("orderServerId", order.getOrderId());
		b.withValue("orderId", lookupOrderId(ctx, order.getOrderId()));
		
		b.withValue("groupServerId", e.getGroupId());
		b.withValue("groupId", lookupGroupId(ctx, e.getGroupId()));
		
		if(e.getBreakFrom()!=null && e.getBreakUntil()!=null) {
			b.withValue("breakFrom", e.getBreakFrom().getTime());
			b.withValue("breakUntil", e.getBreakUntil().getTime());
		}
		b.withValue("sequenceNumber", e.getSequenceNumber());
		batch.add(b.build());
	}
	
	/**
	 * Updates the break window and sequence number of an existing assignment; its order and group
	 * links stay as stored. If either bound is missing both columns are set to null, e.g. a break
	 * with a start but no end is cleared entirely.
	 */
	public static void updateGroupAssignment(Context ctx, long id, OrderT o, OrderGroupAssignmentT e, BatchOperation batch) {
		ContentProviderOperation.Builder b = ContentProviderOperation.newUpdate(ContentUris.withAppendedId(Configuration.OrderGroupAssignment.CONTENT_URI, id));		
		if(e.getBreakFrom()!=null && e.getBreakUntil()!=null) {
			b.withValue("breakFrom", e.getBreakFrom().getTime());
			b.withValue("breakUntil", e.getBreakUntil().getTime());
		} else {
			b.withValue("breakFrom", null);
			b.withValue("breakUntil", null);
		}
		b.withValue("sequenceNumber", e.getSequenceNumber());
		batch.add(b.build());
	}
	
	
	/**
	 * Finds this order's assignments by local order _id and queues a delete for each whose group
	 * server id is not in activeIds; an empty set deletes all of them.
	 */
	public static void deleteObsoleteAssignments(Context ctx, long localOrderId, Set<String> activeIds, BatchOperation batch) {
		Cursor c = null;
		try {
			c = ctx.getContentResolver().query(Configuration.OrderGroupAssignment.CONTENT_URI, 
					new String[]{"_id", "groupServerId"}, 
					"orderId = ?",
					new String[]{Long.toString(localOrderId)}, null);
			while(c.moveToNext()) {
				if(!activeIds.contains(c.getString(1))) { // not linked any more
					ContentProviderOperation.Builder b = ContentProviderOperation.newDelete(ContentUris.withAppendedId(Configuration.OrderGroupAssignment.CONTENT_URI, c.getLong(0)));
					b.withYieldAllowed(true);
					batch.add(b.build());
				}
			}
		} finally {
			try {
				c.close();
			} catch (Exception e2) {}
		}
	}
	
	/**
	 * Queues deletes for every assignment of an order, matched by its server id rather than the
	 * local order _id.
	 */
	public static void deleteOrderAssignments(Context ctx, String orderId, BatchOperation batch) {
		Cursor c = null;
		try {
			c = ctx.getContentResolver().query(Configuration.OrderGroupAssignment.CONTENT_URI, new String[]{"_id"}, 
					"orderServerId = ?",
					new String[]{orderId}, null);
			while(c.moveToNext()) {
				ContentProviderOperation.Builder b = ContentProviderOperation.newDelete(ContentUris.withAppendedId(Configuration.OrderGroupAssignment.CONTENT_URI, c.getLong(0)));
				b.withYieldAllowed(true);
				batch.add(b.build());
			}
		} finally {
			try {
				c.close();
			} catch (Exception e2) {}
		}
	}

	/**
	 * Resolves the order by server id through the order URI, then for each returned local _id
	 * queries the coordinate table through its direct URI and queues one delete per coordinate
	 * row.
	 */
	public static void deleteOrderCoordinates(Context ctx, String orderId, BatchOperation batch) {
		Cursor oc = ctx.getContentResolver().query(Uri.withAppendedPath(Configuration.Order.CONTENT_URI, orderId), new String[]{"_id"}, null, null, null);
		try {
			while(oc.moveToNext()) {
				Cursor c = null;
				try {
					c = ctx.getContentResolver().query(Configuration.OrderCoordinates.directUri, new String[]{"_id"}, 
							"orderId = ?",
							new String[]{oc.getString(0)}, null);
					while(c.moveToNext()) {
						ContentProviderOperation.Builder b = ContentProviderOperation.newDelete(ContentUris.withAppendedId(Configuration.OrderCoordinates.directUri, c.getLong(0)));
						b.withYieldAllowed(true);
						batch.add(b.build());
					}
				} finally {
					try {
						c.close();
					} catch (Exception e2) {}
				}
			}
		} finally {
			try {
				oc.close();
			} catch (Exception e) {}
		}
	}

	/**
	 * The local _id is resolved first; for an unknown group the delete targets id -1.
	 */
	public static void deleteGroup(Context ctx, String groupId, BatchOperation batch) {
		ContentProviderOperation.Builder b = ContentProviderOperation.newDelete(ContentUris.withAppendedId(Configuration.OrderGroup.CONTENT_URI, lookupGroupId(ctx, groupId)));
		b.withYieldAllowed(true);
		batch.add(b.build());
	}
	
	/**
	 * Returns the distinct server ids of all group rows, in HashSet order.
	 */
	public static String[] getGroupIds(Context ctx) {
		Cursor c = null;
		try {
			Set<String> ids = new HashSet<String>();
			c = ctx.getContentResolver().query(Configuration.OrderGroup.CONTENT_URI, new String[]{"serverId"}, null, null, null);
			while(c.moveToNext()) {
				ids.add(c.getString(0));
			}
			return ids.toArray(new String[0]);
		} finally {
			try {
				c.close();
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Updates a group by local _id. The group type is only written by addGroup, and
	 * plannedExecutionAt only when present, so a null keeps the stored time.
	 */
	public static void updateGroup(Context ctx, OrderGroupT group, long localId, BatchOperation batch) {
		Log.i(TAG, "update " + group.getId());
		ContentProviderOperation.Builder b = ContentProviderOperation.newUpdate(ContentUris.withAppendedId(Configuration.OrderGroup.CONTENT_URI, localId));		
		b.withValue("name", group.getName());
		b.withValue("description", group.getDescription());
		b.withValue("resourceId", group.getAssignedToResourceId());
		if(group.getPlannedExecutionAt()!=null) {
			b.withValue("plannedExecutionAt", group.getPlannedExecutionAt().getTime());
		}
		batch.add(b.build());
	}

	/**
	 * Queues the insert of a new group keyed by its server id; plannedExecutionAt is stored as
	 * epoch milliseconds from Date.getTime().
	 */
	public static void addGroup(Context ctx, OrderGroupT group, BatchOperation batch) {
		Log.i(TAG, "add " + group.getId());
		ContentProviderOperation.Builder b = ContentProviderOperation.newInsert(Configuration.OrderGroup.CONTENT_URI);
		b.withValue("serverId", group.getId());
		b.withValue("name", group.getName());
		b.withValue("description", group.getDescription());
		b.withValue("type", group.getGroupType());
		b.withValue("resourceId", group.getAssignedToResourceId());
		if(group.getPlannedExecutionAt()!=null) {
			b.withValue("plannedExecutionAt", group.getPlannedExecutionAt().getTime());
		}
		batch.add(b.build());
	}
}
