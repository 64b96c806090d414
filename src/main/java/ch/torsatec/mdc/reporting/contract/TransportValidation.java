/*
 * A background task that checks each repository and its loadings. For each repository it returns
 * one row of results: one entry per loading, in iteration order, followed by a final entry for the
 * repository's quantity check. The class is abstract, so callers subclass it to use the result
 * array.
 */
package ch.torsatec.mdc.reporting.contract;

import android.content.Context;
import android.os.AsyncTask;

import ch.torsatec.mdc.provider.tasks.LoadContractTask;
import ch.torsatec.mdc.provider.tasks.LoadOpenRepository;
import ch.torsatec.mdc.provider.tasks.LoadPositionTask;
import ch.torsatec.mdc.reporting.R;
import ch.torsatec.mdc.reporting.position.Validation;

abstract class TransportValidation extends AsyncTask<LoadOpenRepository.Repository[], Void, ValidationResult[][]> {
  private final Context context;

  protected TransportValidation(Context context) {
    this.context = context;
  }
  @Override
  protected ValidationResult[][] doInBackground(LoadOpenRepository.Repository[]... params) {
    // Only the first array passed to execute is used.
    LoadOpenRepository.Repository[] repositories = params[0];
    ValidationResult[][] results = new ValidationResult[repositories.length][];
    for (int i = 0; i < repositories.length; i++) {
      LoadOpenRepository.Repository repository = repositories[i];
      // One slot per loading plus one. For example, 2 loadings give 3 slots: indexes 0 and 1 for
      // the loadings and 2 for the repository.
      ValidationResult[] r = results[i] = new ValidationResult[repository.getLoadings().size() + 1];
      StringBuilder loadMsg = new StringBuilder();
      // Any non-zero quantity, above or below zero, adds a message; only zero passes.
      if (repository.getQuantity() > 0) {
        loadMsg.append(context.getResources().getString(R.string.err_repository_not_empty)).append('\n');
      }
      if (repository.getQuantity() < 0) {
        loadMsg.append(context.getResources().getString(R.string.err_repository_minus)).append('\n');
      }
      // the last slot holds the result of the repository check itself
      r[r.length - 1] = new ValidationResult(loadMsg.length() == 0, loadMsg);
      int li = 0;
      for (LoadOpenRepository.Loading loading : repository.getLoadings()) {
        StringBuilder message = new StringBuilder();
        LoadContractTask.ContractData contract = LoadContractTask.getContractData(loading.getContractUri(), context);
        // The contract's message is always appended, so a loading is valid only when it and every
        // failing position message are empty.
        message.append(StandardValidation.validateContract(contract, context).getMessage());
        for (LoadPositionTask.PositionData position : LoadPositionTask.getPositions(loading.getContractUri(), context)) {
          // Each position message is prefixed with the product name and ": ".
          Validation.Result positionResult = Validation.validate(position.getProduct().getName()+": ", position,
              contract, context);
          if (!positionResult.isValid) {
            message.append(positionResult.message);
          }
        }
        // li follows the loadings' iteration order, filling slots from 0.
        r[li++] = new ValidationResult(message.length() == 0, message);
      }

    }

    return results;
  }

}
