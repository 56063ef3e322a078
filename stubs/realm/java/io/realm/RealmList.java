// Stand-in for the Realm database library (io.realm), written for this app's calls only.
package io.realm;

import java.util.ArrayList;

/** A list field of a model; the app also uses it unmanaged, as a plain list. */
public class RealmList<E> extends ArrayList<E> {
    public RealmList() {
    }
}
