/*
 * Wraps a deferred activity step so it can be posted to a handler or the UI thread: action 0 runs
 * the online startup, and any other value refreshes the options menu.
 */
package com.dorteria.android.client2;

public final class ActivityRunnable implements Runnable {
	public final int action;
	public final GameListViewActivity activity;
	public ActivityRunnable(GameListViewActivity activity,int action){
		this.action = action;
		this.activity = activity;
	}

  @Override
  public final void run() {
	  switch(action){
      case 0:
		  GameListViewActivity.runOnlineStartup(activity);
		  return;
	  default:
          activity.supportInvalidateOptionsMenu();
          return;
     }

  }
  }
