/*
 * Presents an array of enum constants as a list in which each constant's position is taken to be
 * its ordinal, so membership and index lookups go straight to that slot instead of scanning.
 * Objects that are not enums are answered as absent.
 */
package enumset;

import E1.k_2;

import java.io.Serializable;

import s1.h_2;

final class EnumEntries extends s1.b_2 implements EnumList, Serializable {
    private final Enum[] entries;

    public EnumEntries(Enum[] enumArr) {
        k_2.e(enumArr, "entries");
        this.entries = enumArr;
    }

    @Override
    public int a() {
        return this.entries.length;
    }

    public boolean containsEntry(Enum enumR) {
        k_2.e(enumR, "element");
        // The identity check at the ordinal's slot rejects a constant of another enum type sharing
        // the same ordinal.
        return ((Enum) h_2.r(this.entries, enumR.ordinal())) == enumR;
    }

    @Override
    public Enum get(int i2) {
        s1.b_2.c.a(i2, this.entries.length);
        return this.entries[i2];
    }

    @Override
    public final boolean contains(Object obj) {
        if (!(obj instanceof Enum)) {
            return false;
        }
        return containsEntry((Enum) obj);
    }

    public int indexOfEntry(Enum enumR) {
        k_2.e(enumR, "element");
        int ordinal = enumR.ordinal();
        if (((Enum) h_2.r(this.entries, ordinal)) != enumR) {
            return -1;
        }
        return ordinal;
    }

    public int lastIndexOfEntry(Enum enumR) {
        k_2.e(enumR, "element");
        // One slot per ordinal means the last index equals the first.
        return indexOf(enumR);
    }

    @Override
    public final int indexOf(Object obj) {
        if (!(obj instanceof Enum)) {
            return -1;
        }
        return indexOfEntry((Enum) obj);
    }

    @Override
    public final int lastIndexOf(Object obj) {
        if (!(obj instanceof Enum)) {
            return -1;
        }
        return lastIndexOfEntry((Enum) obj);
    }
}
