package ch.torsatec.mdc.reporting.position;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ch.torsatec.mdc.common.widget.ExpandableListFragment;
import ch.torsatec.mdc.reporting.ListController;

public class PositionListFragment extends ExpandableListFragment {
    private static final String TAG = PositionListFragment.class.getSimpleName();

    ListController listController;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        listController = new PositionListController();
        listController.onCreate(savedInstanceState, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, 
            Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View view = listController.onCreateView(container);
        setListAdapter(listController.getListAdapter());
        return view;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "onSaveInstanceState");
        listController.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView");
        listController.onDestroyView();
        super.onDestroyView();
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

    /**
     * Final Call you will receive before your fragment is destroyed. This can
     * be called either because the fragment's containing activity is being
     * finished, or the fragment is being removed from the activity. This is
     * generally tied closely to Activity.onDestroy().
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        listController.onDestroy();
        listController = null;
        super.onDestroy();
    }

    /**
     * Handle the results from an activity launched for the fragment by
     * the 'startActivityForResult' method and pass them to the list controller.
     *
     * @param requestCode is used to distinguish between different activities.
     * The fragment won't get this method called if you start it for
     * activity result using 'getActivity().startActivityForResult()'.
     * You have to call 'startActivityForResult' directly using fragment's
     * object.
     * @param resultCode "RESULT_OK" indicates successful operation.
     * "RESULT_CANCELED" indicates operation failed or canceled.
     * @param data carries the result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        listController.onActivityResult(requestCode, resultCode, data);
    }
}
