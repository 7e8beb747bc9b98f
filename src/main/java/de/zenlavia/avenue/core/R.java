package de.zenlavia.avenue.core;

public final class R {
  private R() {}
}
