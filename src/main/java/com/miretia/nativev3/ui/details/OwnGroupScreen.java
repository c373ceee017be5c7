/*
 * On stop, bumps the inherited generation counter and clears any loaded content; the next start
 * then reloads exactly once.
 */
package com.miretia.nativev3.ui.details;

public abstract class OwnGroupScreen extends DetailScreen {
  private boolean reloadAfterStop;

  @Override
  public void onStop() {
    reloadAfterStop = true;
    generation++;
    if (content != null) clear();
    super.onStop();
  }

  @Override
  public void onStart() {
    super.onStart();
    if (reloadAfterStop && content != null) {
      reloadAfterStop = false;
      load();
    }
  }
}
