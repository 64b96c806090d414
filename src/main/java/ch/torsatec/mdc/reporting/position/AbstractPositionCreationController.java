/*
 * Base for controllers that create a position for one contract from a fragment, one step at a
 * time. Subclasses return the next Uri from nextStep and from onActivityResult. They can switch
 * off the shared active flag, which starts as true.
 */
package ch.torsatec.mdc.reporting.position;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;

import ch.torsatec.mdc.provider.tasks.LoadContractTask;

abstract class AbstractPositionCreationController {
    private boolean active = true;

    private final LoadContractTask.ContractData contract;
    private final Fragment fragment;

    protected AbstractPositionCreationController(Fragment fragment, LoadContractTask.ContractData contract) {
        this.contract = contract;
        this.fragment = fragment;
    }

    public boolean isActive() {
        return active;
    }

    protected void setActive(boolean active) {
        this.active = active;
    }

    public LoadContractTask.ContractData getContract() {
        return contract;
    }

    public Fragment getFragment() {
        return fragment;
    }

    public abstract Uri nextStep();

    public abstract Uri onActivityResult(int requestCode, int resultCode, Intent data);

}
