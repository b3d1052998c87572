package org.norredex.nativescript_vibrate;

public final class R {
}
