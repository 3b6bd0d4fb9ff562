/*
 * Adapts one object to three callback interfaces and casts target to whatever each callback needs.
 * Auth requests and activity results assume target is a GameListFragment. For run(Activity),
 * action 2 passes the fragment and activity to runWithActivity. Every other action treats both
 * target and the passed activity as GameListViewActivity and only logs session readiness, which is
 * how sessionReadyForUI uses it with action 3. Pairing an action with the wrong target type throws
 * ClassCastException.
 */
package com.dorteria.android.client2;

import android.app.Activity;

import androidx.activity.result.ActivityResult;

public final class GameListCallback implements com.dorteria.android.client.AuthRequestListener, androidx.activity.result.ActivityResultCallback, com.dorteria.android.client.RunnableWithActivity {
  // selects what run() dispatches to
  public final int action;
  public final Object target;

  public GameListCallback(Object target, int action) {
    this.action = action;
    this.target = target;
  }

  @Override
  public void askForAuth(long torrentId) {
    ((GameListFragment) target).askForPerms(torrentId);
    }



    @Override
    public void onActivityResult(Object result) {
    GameListFragment.handleActivityResult((GameListFragment) target, (ActivityResult) result);
  }


  @Override
  public void run(Activity obj) {

   switch (action) {
      case 2:
        GameListFragment.runWithActivity((GameListFragment) target, obj);
        return;
      default:
        GameListViewActivity.logSessionReady((GameListViewActivity) target, (GameListViewActivity) obj);
        return;
    }
  }

}
