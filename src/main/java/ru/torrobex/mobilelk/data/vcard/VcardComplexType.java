/*
 * Base record for vCard entries: email, fn, impp, kind, a numeric id, and lists of categories and
 * number types that are created on first add. IndividualType extends it with its own id and uid.
 * The natural ordering compares fn strings, so Collections.sort on these entries sorts by fn.
 */
package ru.torrobex.mobilelk.data.vcard;

import java.util.ArrayList;
import java.util.List;

public class VcardComplexType implements Comparable<VcardComplexType> {

    /**
     * Both lists stay null until the first add call, so getCategories and getNumberTypes can
     * return null.
     */
    private List<CategoriesType> lCategories;
    private List<NumberType> lnumberTypes;
    private long id;
    private String email;
    private String impp;
    private String fn;
    private String kind;

    public VcardComplexType(String email, String fn, String impp, String kind) {
        this.email = email;
        this.fn = fn;
        this.impp = impp;
        this.kind = kind;
    }

    public VcardComplexType(long id) {
        this.id=id;
    }

    public VcardComplexType() {

    }

    public String getEmail() {
        return email;
    }

    public String getFn() {
        return fn;
    }

    public String getImpp() {
        return impp;
    }

    public String getKind() {
        return kind;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFn(String fn) {
        this.fn = fn;
    }

    public void setImpp(String impp) {
        this.impp = impp;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public void addCategory(CategoriesType category) {
        if (lCategories == null) {
            lCategories = new ArrayList<>();
        }
            lCategories.add(category);
    }

    public void addCategories(List<CategoriesType> category) {
        if (lCategories == null) {
            lCategories = new ArrayList<>();
        }
            lCategories.addAll(category);
    }

    public void removeCategory(CategoriesType category) {
        // Throws NullPointerException if no category was ever added, because the list only exists
        // after an add. remove drops the first match found by CategoriesType.equals.
        lCategories.remove(category);
    }

    public List<CategoriesType> getCategories() {
        return lCategories;
    }

    public void addNumberType(NumberType numType) {
        if (lnumberTypes == null) {
            lnumberTypes = new ArrayList<>();
        }
            lnumberTypes.add(numType);
    }

    public void addNumberType(List<NumberType> numType) {
        if (lnumberTypes == null) {
            lnumberTypes = new ArrayList<>();
        }
            lnumberTypes.addAll(numType);
    }

    public void removeNumberType(NumberType numType) {
        // As with categories, this throws NullPointerException before any number type was added.
        // NumberType does not override equals, so only the same instance is removed.
        lnumberTypes.remove(numType);
    }

    public List<NumberType> getNumberTypes() {
        return lnumberTypes;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @Override
    public int compareTo(VcardComplexType another) {
        // Case-sensitive lexicographic comparison of fn. It throws NullPointerException when
        // either fn is null, as with entries built through the id-only or no-argument
        // constructors. Example: "Anna" sorts before "anna" because uppercase letters have lower
        // code points.
        return this.fn.compareTo(another.fn);
    }
}
