package com.fenridor.uniplugin.speakerboxlink;

public final class R {
  private R() {
  }
}
