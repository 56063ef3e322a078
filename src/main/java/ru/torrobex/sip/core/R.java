package ru.torrobex.sip.core;

public final class R {

    private R() {
    }

}
