/*
 * Runs a daily job that sets contractDate1 to the DateHelper.bod value of the current time for
 * open or ready contracts of sticky contract types whose date is earlier.
 * startHandlingStickyContracts posts a message; handleMessage then starts a Worker thread for the
 * content-provider updates and schedules its own next run. stopHandlingStickyContracts removes the
 * pending message, which ends the chain.
 */
package ch.torsatec.mdc.reporting;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import ch.torsatec.mdc.common.DateHelper;
import ch.torsatec.mdc.provider.contracts.Contracts;
import ch.torsatec.mdc.provider.tasks.ContractTypeData;
import ch.torsatec.mdc.provider.tasks.LoadContractTypeTask;

import java.util.Calendar;
import java.util.Date;

class StickyContractsHandler extends Handler
{
	static String TAG = StickyContractsHandler.class.getSimpleName();
	private static int HANDLE_STICKY_CONTRACTS = 1;
	final Context context;

	StickyContractsHandler(Context context)
	{
		this.context = context;
	}

	public void startHandlingStickyContracts()
	{
		Log.d(TAG, "Start handling sticky Contracts");
		// Each call queues one message, and every handled message schedules a successor. Calling
		// start twice therefore keeps two daily chains running until stop removes them all.
		sendEmptyMessage(HANDLE_STICKY_CONTRACTS);
	}

	public void stopHandlingStickyContracts()
	{
		Log.d(TAG, "Stop handling sticky Contracts");
		removeMessages(HANDLE_STICKY_CONTRACTS);
	}

	@Override
	public void handleMessage(Message msg)
	{
		Log.d(TAG, "Checking for sticky Contracts");
		new Worker().start();

		// The next run is always tomorrow at 00:10:10 local time, even when this runs before that
		// time; for example, at 14:00 the delay is about 10 h 10 min 10 s.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 10);
		cal.set(Calendar.SECOND, 10);
		cal.add(Calendar.DAY_OF_YEAR, 1);

		long delay = cal.getTimeInMillis() - System.currentTimeMillis();
		sendEmptyMessageDelayed(HANDLE_STICKY_CONTRACTS, delay);
	}

	class Worker extends Thread
	{

		@Override
		public void run()
		{
			// The updates run on the Worker thread rather than the handler's thread, and each
			// sticky contract type issues one update.
			for (ContractTypeData ctd : LoadContractTypeTask.getContractTypeData(context))
			{
				if (ctd.isSticky())
				{
					String breachDate = Long.toString(DateHelper.bod(new Date()).getTime());
					String ctId = ctd.getContractTypeId();
					String oState = Integer.toString(Contracts.Contract.ContractState.OPEN.ordinal());
					String rState = Integer.toString(Contracts.Contract.ContractState.READY.ordinal());

					// update contractDate1 for open or ready contracts
					String selection = "contractDate1 < ? AND contractType = ? AND contractState IN (?,?)";
					String[] params = new String[]{breachDate, ctId, oState, rState};

					ContentValues values = new ContentValues();
					values.put("contractDate1", breachDate);

					int count = context.getContentResolver().update(Contracts.Contract.CONTENT_URI, values, selection, params);
					Log.d(TAG, count + " contracts updated");
				}
			}
		}
	}
}
