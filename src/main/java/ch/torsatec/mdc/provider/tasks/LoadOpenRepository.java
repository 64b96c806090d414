/*
 * Builds the list of open transportation groups and their current quantity in the background.
 * Contract types are first split into loading and unloading sets by report type. Open groups are
 * then read into a map keyed by group key, and each transportation position adds to or subtracts
 * from its group's quantity and is recorded as a signed Loading. Positions whose group is not
 * open, or whose contract type is in neither set, are logged and left out. emptyRepository builds
 * a group without reading anything.
 */
package ch.torsatec.mdc.provider.tasks;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import ch.torsatec.common.mdcinterface.ReportType;
import ch.torsatec.mdc.provider.contracts.Contracts;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LoadOpenRepository extends AsyncTask<Void, Void, LoadOpenRepository.Repository[]> {

    private final static String TAG = LoadOpenRepository.class.getSimpleName();

    private final Context context;

    /**
     * Protected, so only subclasses or code in this package can create the task.
     */
    protected LoadOpenRepository(Context context) {
        this.context = context;
    }

    @Override
    protected Repository[] doInBackground(Void... params) {
        // The insertion-ordered map makes the returned array follow the closedAt sort of the group
        // query; a repeated key replaces the earlier group.
        Map<String, Repository> repositories = new LinkedHashMap<String, Repository>();
        ContractTypeData[] contractTypeData = LoadContractTypeTask.getContractTypeData(context);
        Set<String> loadingTypes = new HashSet<String>();
        Set<String> unloadingTypes = new HashSet<String>();
        // Only TRANSPORTATION_LOAD and TRANSPORTATION_UNLOAD report types are kept; every other
        // contract type ends up in neither set.
        for (ContractTypeData ctd : contractTypeData) {
            if (ctd.getReportType() == ReportType.TRANSPORTATION_LOAD) {
                loadingTypes.add(ctd.getContractTypeId());
            } else if (ctd.getReportType() == ReportType.TRANSPORTATION_UNLOAD) {
                unloadingTypes.add(ctd.getContractTypeId());
            }
        }
        Cursor transportationGroupCursor = null;
        Cursor transportationGroupPositionCursor = null;
        try {
            transportationGroupCursor = context.getContentResolver().query(Contracts.TransportationGroup.CONTENT_URI, new String[]{
                    "_id",
                    "key",
                    "name",
                    "productId"
            }, "isClosed = 0", null, "closedAt");
            while (transportationGroupCursor.moveToNext()) {
                Repository repository = new Repository();
                repository.repositoryKey = transportationGroupCursor.getString(1);
                // The group's row id doubles as its number.
                repository.repositoryNumber = transportationGroupCursor.getLong(0);
                repository.name = transportationGroupCursor.getString(2);
                repository.productId = transportationGroupCursor.getString(3);
                repositories.put(repository.repositoryKey, repository);
            }
            // Reads every position with its contract's columns in one unfiltered query; positions
            // of closed groups are dropped below by the map lookup.
            transportationGroupPositionCursor = context.getContentResolver().query(Contracts.TransportationGroupPosition.CONTENT_URI, new String[]{
                    "position.transportationGroup",
                    "position.quantity",
                    "position.uom",
                    "contract.contractType",
                    "contract.partnerName",
                    "contract.partnerId",
                    "contract.contractDate1",
                    "position.productId",
                    "position.productName",
                    "contract._id"
            }, null, null, null);
            while (transportationGroupPositionCursor.moveToNext()) {
                // Column 0 holds the group key, the same value the map is keyed by.
                Repository repository = repositories.get(transportationGroupPositionCursor.getString(0));
                if (null != repository) {
                    String contractType = transportationGroupPositionCursor.getString(3);
                    if (loadingTypes.contains(contractType)) {
                        // Loading positions add to the total and unloading positions subtract from
                        // it, so loading 10 and then unloading 4 leaves a quantity of 6.
                        repository.quantity = repository.quantity + transportationGroupPositionCursor.getDouble(1);
                    } else if (unloadingTypes.contains(transportationGroupPositionCursor.getString(3))) {
                        repository.quantity = repository.quantity - transportationGroupPositionCursor.getDouble(1);
                    } else {
                        Log.w(TAG, "Transportation Groups position neither loading nor unloading type");
                        // Also skips creating the Loading, so such a position affects neither the
                        // total nor the list.
                        continue;
                    }
                    // Overwritten by each counted position, so the unit of the last one read is
                    // kept; a group with no counted position keeps the empty default.
                    repository.uom = transportationGroupPositionCursor.getString(2);
                    Loading loading = new Loading();
                    // The loading time comes from the contract's contractDate1, read as epoch
                    // milliseconds.
                    loading.loadedAt = new Date(transportationGroupPositionCursor.getLong(6));
                    loading.partner = transportationGroupPositionCursor.getString(4);
                    loading.quantity = transportationGroupPositionCursor.getDouble(1);
                    if (unloadingTypes.contains(transportationGroupPositionCursor.getString(3))) {
                        // The sign matches the change made to the total, so an unload of 4 is
                        // listed as -4.
                        loading.quantity = loading.quantity * -1;
                    }
                    // Links back to the contract row through contract._id.
                    loading.contractUri = ContentUris.withAppendedId(Contracts.Contract.CONTENT_URI, transportationGroupPositionCursor.getLong(9));
                    repository.loadings.add(loading);
                } else {
                    Log.w(TAG, "no repository found for Position");
                }
            }
            return repositories.values().toArray(new Repository[0]);
        } finally {
            // Closed separately so that a null or failing first cursor still lets the second one
            // be closed.
            try {
                transportationGroupCursor.close();
            } catch (Exception ignored) {
            }
            try {
                transportationGroupPositionCursor.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Fields are package-private and written directly by doInBackground and emptyRepository;
     * quantity starts at 0 and uom as an empty string.
     */
    public static class Repository {
        long repositoryNumber;
        String repositoryKey;
        String name;
        String productId;
        double quantity = 0D;
        String uom = "";
        List<Loading> loadings = new ArrayList<Loading>();

        public long getRepositoryNumber() {
            return repositoryNumber;
        }

        public String getRepositoryKey() {
            return repositoryKey;
        }

        public String getName() {
            return name;
        }

        public double getQuantity() {
            return quantity;
        }

        public String getUom() {
            return uom;
        }

        public List<Loading> getLoadings() {
            return loadings;
        }

        public String getProductId() {
            return productId;
        }
    }

    /**
     * One position counted into a group, with its quantity signed the way it was applied to the
     * total.
     */
    public static class Loading {
        Date loadedAt;
        String partner;
        double quantity;
        Uri contractUri;

        public Date getLoadedAt() {
            return loadedAt;
        }

        public String getPartner() {
            return partner;
        }

        public double getQuantity() {
            return quantity;
        }

        public Uri getContractUri() {
            return contractUri;
        }
    }

    /**
     * Builds a group with zero quantity, an empty unit and no loadings without touching the
     * content resolver; repositoryNumber stays 0.
     */
    public static Repository emptyRepository(String name, String repositoryKey, String productId) {
        Repository repository = new Repository();
        repository.name = name;
        repository.repositoryKey = repositoryKey;
        repository.productId = productId;
        return repository;
    }
}
