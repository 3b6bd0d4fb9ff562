/*
 * Runs one fragment step chosen by action. Action 0 rebuilds the lists and loads data, 1 runs the
 * queued task, and any other value runs the deferred task.
 */
package com.dorteria.android.client2;

public final class FragmentRunnable implements Runnable {
  public final int action;
  public final GameListFragment fragment;

      public FragmentRunnable(GameListFragment fragment, int action) {
        this.action = action;
        this.fragment = fragment;
  }

  @Override
  public final void run() {

	  switch(action){
          case 0:
              GameListInitDataListener.initAndLoadData(fragment);
              return;
          case 1:
              GameListFragment.runQueuedTask(fragment);
              return;
          default:
              GameListFragment.runDeferredTask(fragment);
              return;
      }

  }
      }
