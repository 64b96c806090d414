/*
 * Lets the user choose which open repository of one product a loading goes into, or pick a new
 * group instead. The static pickRepository helper loads open repositories in the background. If
 * none of them belongs to the product with a nonzero quantity, it answers the requesting fragment
 * at once with the new-group sentinel key; otherwise it starts this activity with the product id.
 * The activity loads the same list again and shows the sentinel entry first, then the matching
 * repositories, through MyAdapter. When OK is pressed it returns the checked entry's key under
 * REPOSITORY_ID_KEY.
 */
package ch.torsatec.mdc.reporting.position;

import android.app.Fragment;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import ch.torsatec.mdc.common.settings.Preferences;
import ch.torsatec.mdc.provider.products.Products;
import ch.torsatec.mdc.provider.tasks.LoadOpenRepository;
import ch.torsatec.mdc.reporting.R;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;

public class PickLoadingRepositoryActivity extends ListActivity {
    static final String TAG = PickLoadingRepositoryActivity.class
            .getSimpleName();
    
    /**
     * Intent extra holding the product whose repositories are listed; onCreate reads it
     * unconditionally, so a launch without it fails there.
     */
    public static final String PRODUCT_ID_KEY = "productId";
    /**
     * Result extra carrying either a repository key or the new-group sentinel key.
     */
    public static final String REPOSITORY_ID_KEY = "repositoryNumber";
    
    /**
     * Grouped, at most two decimals, with symbols from the default locale, so 1234.5 prints as
     * 1,234.5 and 7 as 7.
     */
    static final NumberFormat NF = new DecimalFormat("###,###,##0.##;-###,###,##0.##");
    /**
     * Same as NF but positives get an explicit sign, so a loading of 12 shows +12 and one of -3.25
     * shows -3.25.
     */
    static final NumberFormat NF1 = new DecimalFormat("+###,###,##0.##;-###,###,##0.##");
    /**
     * Day.month then hour:minute, without the year, used for each loading's time stamp.
     */
    static final DateFormat DF = new SimpleDateFormat("dd.MM HH:mm");

    View view; 
    ImageButton buttonOk;
    MyAdapter listAdapter;
    String productId;
    
    /**
     * Key of the checked row; it stays null until a radio button is checked, which is also when OK
     * becomes enabled.
     */
    String selectedRepository = null; 

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       
        productId = getIntent().getExtras().getString(PRODUCT_ID_KEY);
        view = getLayoutInflater().inflate(R.layout.pick_repository, null);
        // Orientation is requested from preferences before the content view is set.
        setRequestedOrientation(Preferences.getScreenOrientation(this)); 
        setContentView(view);
        
        listAdapter = new MyAdapter();
        setListAdapter(listAdapter);
        
        buttonOk = (ImageButton)view.findViewById(R.id.btn_ok);
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // Only the key is returned; the caller must resolve it or recognise the sentinel
                // itself.
                intent.putExtra(REPOSITORY_ID_KEY, selectedRepository);
                
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        // Kept disabled so OK cannot return a null key before any row is checked.
        buttonOk.setEnabled(false);
        
        ImageButton btnCancel = (ImageButton)view.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        // onPostExecute runs on the UI thread, so adding to the adapter there is allowed.
        // THREAD_POOL_EXECUTOR lets this load run alongside other AsyncTasks instead of queuing
        // behind them.
        new LoadOpenRepository(this) {
            @Override
            protected void onPostExecute(Repository[] result) {
                // The sentinel entry is added before the loop, so "new group" is always the first
                // row, even when no repository matches.
                listAdapter.add(LoadOpenRepository.emptyRepository(
                        getResources().getString(R.string.repository_choice_new),
                        "#N#E#W#G#R#O#U#P", productId));
                for (Repository repository : result) {
                    // Nonzero rather than positive, so repositories with a negative balance are
                    // offered too; the same test appears in pickRepository, keeping both decisions
                    // in step.
                    if (repository.getProductId().equals(productId) && repository.getQuantity() != 0) {
                        listAdapter.add(repository);
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    
    /**
     * Decides asynchronously whether a choice is needed. The result reaches
     * requestingFragment.onActivityResult with requestCode either directly or after this activity
     * finishes.
     */
    public static void pickRepository(final Fragment requestingFragment, final int requestCode, final String productId)
    {
        new LoadOpenRepository(requestingFragment.getActivity()) {
            @Override
            protected void onPostExecute(Repository[] result) {
                boolean hasRepository = false;
                
                for (Repository repository : result) {
                    if (repository.getProductId().equals(productId) && repository.getQuantity() != 0) {
                        hasRepository = true;
                        break;
                    }
                }
                
                if (!hasRepository) {
                    // Nothing to choose from: answer with a new group right away
                    Intent intent = new Intent();
                    intent.putExtra(REPOSITORY_ID_KEY, "#N#E#W#G#R#O#U#P");
                    // Calls the fragment's handler directly from the UI thread; no activity is
                    // started, and no result is delivered through the framework.
                    requestingFragment.onActivityResult(requestCode, RESULT_OK, intent);
                } 
                else {
                    // Launched from the fragment itself, so the result is routed back to that
                    // fragment's onActivityResult.
                    Intent intent = new Intent(Intent.ACTION_PICK, 
                        Products.Product.CONTENT_URI, requestingFragment.getActivity(), 
                        PickLoadingRepositoryActivity.class);
                    intent.putExtra(PickLoadingRepositoryActivity.PRODUCT_ID_KEY, productId);
                    requestingFragment.startActivityForResult(intent, requestCode);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    
    class MyAdapter extends ArrayAdapter<LoadOpenRepository.Repository> {
        MyAdapter() {
            super(PickLoadingRepositoryActivity.this, R.layout.repository_list_item);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is ignored and a fresh row is inflated on every call. This is why the
            // loadings table can be filled below without first clearing old rows.
            View view = null;
            LinearLayout parentItem = new LinearLayout(getContext());
            String infService = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater li;
            li = (LayoutInflater)getContext().getSystemService(infService);
            view = li.inflate(R.layout.repository_list_item, parentItem, true);

            final LoadOpenRepository.Repository repository = (LoadOpenRepository.Repository)getItem(position);
            TextView newField = (TextView) view.findViewById(R.id.product);
            newField.setText(repository.getName());
            
            newField = (TextView) view.findViewById(R.id.quantity);
            // The sentinel row shows no quantity, since it stands for a group that does not exist
            // yet.
            newField.setText(repository.getRepositoryKey().equals("#N#E#W#G#R#O#U#P")
                    ? "" : NF.format(repository.getQuantity()));
            
            newField = (TextView) view.findViewById(R.id.uom);
            newField.setText(repository.getUom());

            // Add table loading details
            // Init the table row params
            TableLayout.LayoutParams rowParams = new TableLayout.LayoutParams();
            // These parameter objects are created per call and shared by every row and cell built
            // in this call.
            rowParams.setMargins(5, 7, 0, 0);
            rowParams.width = ViewGroup.LayoutParams.FILL_PARENT;
            TableRow.LayoutParams tvParams = new TableRow.LayoutParams();
            tvParams.setMargins(0,0,5,0);
            TableRow.LayoutParams tvParamsZ = new TableRow.LayoutParams();
            tvParamsZ.setMargins(0,0,0,0);
            // Weight 1 lets the partner column take the width left over by the time, quantity and
            // unit columns.
            TableRow.LayoutParams tvParamsPartner = new TableRow.LayoutParams();
            tvParamsPartner.setMargins(0,0,5,0);
            tvParamsPartner.width = ViewGroup.LayoutParams.FILL_PARENT;
            tvParamsPartner.weight = 1f;
    
            TableLayout tablelayout = (TableLayout)view.findViewById(R.id.loadings);
            // Adds one table row per loading, holding its time, partner, signed quantity and the
            // repository's unit.
            for(LoadOpenRepository.Loading loading : repository.getLoadings()){
                TableRow row = new TableRow(getContext());                      
                row.setLayoutParams(rowParams);
                tablelayout.addView(row);
                
                TextView tv = new TextView(getContext());                       
                tv.setLayoutParams(tvParams);
                tv.setTextAppearance(getContext(), R.style.TextAppearance_Medium);                  
                tv.setText(DF.format(loading.getLoadedAt()));
                row.addView(tv);
                
                tv = new TextView(getContext());                        
                tv.setLayoutParams(tvParamsPartner);
                tv.setTextAppearance(getContext(), R.style.TextAppearance_Medium);                      
                tv.setText(loading.getPartner()); 
                row.addView(tv);
    
                tv = new TextView(getContext());                        
                tv.setLayoutParams(tvParams);
                tv.setTextAppearance(getContext(), R.style.TextAppearance_Medium);  
                tv.setGravity(Gravity.RIGHT);
                tv.setText(NF1.format(loading.getQuantity())); 
                row.addView(tv);
    
                tv = new TextView(getContext());                        
                tv.setLayoutParams(tvParamsZ);
                tv.setTextAppearance(getContext(), R.style.TextAppearance_Medium);                      
                tv.setText(repository.getUom());  
                row.addView(tv);
            }

            RadioButton radioButton = (RadioButton) view.findViewById(R.id.selector);
            // Set before the listener is attached, so restoring the checked state does not trigger
            // the handler.
            radioButton.setChecked(repository.getRepositoryKey().equals(selectedRepository));
            radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                        boolean isChecked) {
                    if (isChecked) {
                        selectedRepository = repository.getRepositoryKey();
                        // Rebuilding every row re-runs the setChecked line above, which unchecks
                        // the previously chosen row. This makes the separate radio buttons behave
                        // as a single choice. Unchecking is ignored by the handler.
                        listAdapter.notifyDataSetChanged();
                        buttonOk.setEnabled(true);
                    }
                }
            });
 
            return view;
        }
    }
}
