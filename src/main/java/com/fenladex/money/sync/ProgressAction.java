/*
 * Turns each emitted (done, total) Pair into a progress call on the shared SyncStatus, which
 * passes it on to every listener.
 */
package com.fenladex.money.sync;

import kotlin.Pair;
import rx.functions.Action1;

/**
 * Forwards sync progress (done, total) to the sync status.
 */
final class ProgressAction<T> implements Action1 {
  private final SyncStatus status;

  ProgressAction(SyncStatus status) {
    this.status = status;
  }

  public final void onProgress(Pair<Integer, Integer> progress) {
    status.notifyProgress(((Number)progress.getFirst()).intValue(), ((Number)progress.getSecond()).intValue());
  }

  @Override
  public void call(Object progress) {
    // The raw Action1 hands over Object, so each emission is cast to Pair here.
    onProgress((Pair) progress);
  }
}
