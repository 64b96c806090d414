/*
 * Hosts the contract list by passing each fragment lifecycle callback to a ContractListController
 * that is created with the fragment. The controller builds the view and supplies the adapter, so
 * all list behaviour lives in the controller. On create and start callbacks the superclass runs
 * first and the controller second; on stop and destroy callbacks the controller runs first, then
 * the superclass.
 */
package ch.torsatec.mdc.reporting.contract;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ch.torsatec.mdc.common.widget.ExpandableListFragment;
import ch.torsatec.mdc.reporting.ListController;

public class ContractListFragment extends ExpandableListFragment {
	static final String TAG = ContractListFragment.class.getSimpleName(); 

	public static final String COLLAPSE_POSITIONS_ACTION = "ch.torsatec.mdc.collapsePositions";
	public static final String CONTRACT_CREATED_ACTION = "ch.torsatec.mdc.contractCreated";
	public static final String CONTRACT_SELECTED_ACTION = "ch.torsatec.mdc.contractSelected";

	/**
	 * Created in the constructor, so it exists before any lifecycle callback and lives exactly as
	 * long as this fragment instance.
	 */
	private ListController listController;  
	
	public ContractListFragment() {
		listController = new ContractListController();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
	    Log.d(TAG, "onCreateView");
	    View view = listController.onCreateView(container);        
        // The adapter is read only after the controller has built the view, and is then handed to
        // the list.
        setListAdapter(listController.getListAdapter());
        return view;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    Log.d(TAG, "onCreate");
	    // Passes this fragment so the controller can reach it for the rest of its life.
	    listController.onCreate(savedInstanceState, this);
	}
	
	@Override
	public void onStart() {
	    super.onStart();
	    Log.d(TAG, "onStart");
	    listController.onStart();
	}

	@Override
	public void onStop() {
	    Log.d(TAG, "onStop");
	    listController.onStop();
	    super.onStop();
	}

	@Override
	public void onDestroyView() {
	    Log.d(TAG, "onDestroyView");
	    listController.onDestroyView();
	    super.onDestroyView();
	}

	@Override
	public void onDestroy() {
	    Log.d(TAG, "onDestroy");
	    listController.onDestroy();
	    super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results go only to the controller; the superclass implementation is not called.
		listController.onActivityResult(requestCode, resultCode, data);
	}
	
    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "onSaveInstanceState");
        // The controller writes its state into the bundle before the superclass adds its own
        // entries.
        listController.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }	
}
