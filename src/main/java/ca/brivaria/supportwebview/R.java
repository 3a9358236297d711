package ca.brivaria.supportwebview;

public final class R {
    private R() {}
}
