package org.norredex.nativescript_barcode_reader;

public final class R {
}
