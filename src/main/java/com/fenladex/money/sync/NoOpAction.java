/*
 * Shared do-nothing Action1 for Unit emissions, used where only completion and errors matter.
 */
package com.fenladex.money.sync;

import kotlin.Unit;
import rx.functions.Action1;

final class NoOpAction<T> implements Action1<Unit> {
  public static final NoOpAction INSTANCE = new NoOpAction<>();

  @Override
  public final void call(Unit unit) {
  }
}
