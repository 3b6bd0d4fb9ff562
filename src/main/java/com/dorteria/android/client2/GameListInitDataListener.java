/*
 * Receives the init-data HTTP reply and stores it through GameDAO. It then starts a new thread
 * that rebuilds the game and tracker lists and reloads the fragment, so that work runs off the
 * calling thread.
 */
package com.dorteria.android.client2;

import com.dorteria.android.client.activity.IntentHandler;
import com.dorteria.android.client2.utils.ApiPtInitDataACK;
import com.dorteria.android.client2.utils.GameDAO;
import com.dorteria.android.client2.utils.HttpUtil;

	class GameListInitDataListener implements HttpUtil.onInitDataResponseListener {
		public final GameListFragment fragment;
		public GameListInitDataListener(GameListViewActivity activity, GameListFragment fg){
			fragment = fg;
		}
		@Override
		public void onResponse(ApiPtInitDataACK data ){
			GameDAO.getInstance().saveInitData(data);
			// saveInitData runs before Thread.start, so its writes happen before initAndLoadData
			// begins on the new thread.
			new Thread(new FragmentRunnable(fragment, 0)).start();


		}
		@Override
		public boolean onFailure(int retryCount){
			// gives up after six failed attempts
			return retryCount < 5;
		}
		@Override
		public void onCancel(){

		}

		/**
		 * Runs on the worker thread started by onResponse, and the list initialization always
		 * precedes loadData.
		 */
		public static void initAndLoadData(GameListFragment gameListFragment) {
			IntentHandler.initializeGameListAndTrackerList();
			gameListFragment.loadData();
		}
	}
