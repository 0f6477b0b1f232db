/*
 * Holds per-child layout settings read from XML. The constructor walks every attribute present in
 * the styled array and routes each index to a field, a flag bit or a local margin, then resolves
 * the margins after the array is recycled. Each side's attachment is either a view id or, through
 * readAttachment, a fraction stored in the matching percent field with a side bit set in flags.
 * Many boolean or enum-like attributes are packed as masked bits into flags and extraFlags, and
 * toString decodes some of them for debugging.
 */
package app.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

public final class ConstraintLayoutParams extends ViewGroup.MarginLayoutParams {

    public int gravity = 0;

    /**
     * Ids of the views each edge is attached to. View.NO_ID means no attachment, and
     * readAttachment also leaves NO_ID when a fraction was given instead of an id.
     */
    public int leftAttach = View.NO_ID;
    public int topAttach = View.NO_ID;
    public int rightAttach = View.NO_ID;
    public int bottomAttach = View.NO_ID;

    public View leftTarget;
    public View topTarget;
    public View rightTarget;
    public View bottomTarget;

    public int referenceId;
    public View referenceTarget;

    public int left;
    public int top;
    public int right;
    public int bottom;

    /**
     * Size limits default to no constraint: minimums of 0 and maximums of Integer.MAX_VALUE.
     * Parsed minimums are clamped so they never go below 0.
     */
    public int minWidth = 0;
    public int minHeight = 0;
    public int maxWidth = Integer.MAX_VALUE;
    public int maxHeight = Integer.MAX_VALUE;

    public int layoutPass;

    /**
     * Filled by readAttachment when a side's attachment attribute holds a fraction, so 50% is
     * stored as 0.5.
     */
    public float leftPercent;
    public float topPercent;
    public float rightPercent;
    public float bottomPercent;

    public float horizontalBias;
    public float verticalBias;

    public float flexWeight;
    public float ratio;
    public float inverseRatio;

    /**
     * Bits gathered from many attributes. Each attribute ORs in only the bits its mask allows, so
     * bits set earlier survive as later attributes are read.
     */
    public int flags;
    public int extraFlags;

    public int dependsOnId = View.NO_ID;

    public ConstraintLayoutParams(final Context c, final AttributeSet attrs) {
        // The size starts at 0x0. This constructor does not go through setBaseAttributes, so width
        // and height change only if their attributes appear.
        super(0, 0);

        int leftMargin = 0;
        int topMargin = 0;
        int rightMargin = 0;
        int bottomMargin = 0;
        // MIN_VALUE marks start and end as absent and -1 marks the uniform margin as absent, so
        // the resolution after the loop can tell an explicit 0 from a missing value.
        int startMargin = Integer.MIN_VALUE;
        int endMargin = Integer.MIN_VALUE;
        int margin = -1;

        final TypedArray a = c.obtainStyledAttributes(attrs, LayoutStyleables.LAYOUT_PARAMS, 0, 0);

        final int count = a.getIndexCount();
        // Only attributes actually present are visited. Each index selects one branch, and
        // unmatched indexes are ignored.
        for (int i = 0; i < count; i++) {
            final int attr = a.getIndex(i);

            if (attr == 1) {
                this.width = a.getLayoutDimension(attr, 0);
            } else if (attr == 2) {
                this.height = a.getLayoutDimension(attr, 0);
            } else if (attr == 3) {
                margin = a.getLayoutDimension(attr, -1);
            } else if (attr == 4) {
                leftMargin = a.getLayoutDimension(attr, 0);
            } else if (attr == 5) {
                topMargin = a.getLayoutDimension(attr, 0);
            } else if (attr == 6) {
                rightMargin = a.getLayoutDimension(attr, 0);
            } else if (attr == 7) {
                bottomMargin = a.getLayoutDimension(attr, 0);
            } else if (attr == 8) {
                startMargin = a.getLayoutDimension(attr, Integer.MIN_VALUE);
            } else if (attr == 9) {
                endMargin = a.getLayoutDimension(attr, Integer.MIN_VALUE);
            } else if (attr == 20) {
                // Keeps only the bits above 0x7fffff, so a value of 0x1800001 contributes
                // 0x1800000.
                this.flags = (a.getInteger(attr, 0) & ~0x7fffff) | this.flags;
            } else if (attr == 17) {
                // Side bits passed to readAttachment are 4 for top, 1 for left, 2 for right and 8
                // for bottom. They choose the percent field and are ORed into flags when a
                // fraction is read.
                this.topAttach = this.readAttachment(a, attr, 4);
            } else if (attr == 12) {
                this.leftAttach = this.readAttachment(a, attr, 1);
            } else if (attr == 14) {
                this.rightAttach = this.readAttachment(a, attr, 2);
            } else if (attr == 10) {
                this.bottomAttach = this.readAttachment(a, attr, 8);
            } else if (attr == 0) {
                this.gravity = a.getInt(attr, -1);
                // A value of -1 is replaced with TOP | LEFT.
                if (this.gravity == -1) {
                    this.gravity = Gravity.TOP | Gravity.LEFT;
                }
            } else if (attr == 30) {
                this.flags = (a.getInteger(attr, 0) & 0x300000) | this.flags;
            } else if (attr == 19) {
                this.ratio = a.getFloat(attr, 1.0f);
                // The reciprocal is cached, so a ratio of 2.0 gives 0.5. Bit 0x800000 in
                // extraFlags records that a ratio was set.
                this.inverseRatio = 1.0f / this.ratio;
                this.extraFlags |= 0x800000;
            } else if (attr == 27) {
                this.referenceId = a.getResourceId(attr, 0);
            } else if (attr == 28) {
                // If the value can't be read as an int, the default 768 (0x300) sets both bits of
                // the 0x300 mask.
                this.flags = (a.getInt(attr, 768) & 0x300) | this.flags;
            } else if (attr == 25) {
                if (a.getBoolean(attr, false)) {
                    this.flags |= 0x80;
                }
            } else if (attr == 15) {
                // These id-only attachment forms accept no fractions. They set bits 0x10000 to
                // 0x80000 only when a real id was given.
                this.rightAttach = a.getResourceId(attr, View.NO_ID);
                if (this.rightAttach != View.NO_ID) {
                    this.flags |= 0x20000;
                }
            } else if (attr == 11) {
                this.bottomAttach = a.getResourceId(attr, View.NO_ID);
                if (this.bottomAttach != View.NO_ID) {
                    this.flags |= 0x80000;
                }
            } else if (attr == 13) {
                this.leftAttach = a.getResourceId(attr, View.NO_ID);
                if (this.leftAttach != View.NO_ID) {
                    this.flags |= 0x10000;
                }
            } else if (attr == 18) {
                this.topAttach = a.getResourceId(attr, View.NO_ID);
                if (this.topAttach != View.NO_ID) {
                    this.flags |= 0x40000;
                }
            } else if (attr == 38) {
                // Read as a fraction with base 1, so 30% becomes 0.3. The 0x10 and 0x20 bits
                // record that a bias attribute appeared, even when the -1 default was used.
                this.horizontalBias = a.getFraction(attr, 1, 1, -1f);
                this.flags |= 0x10;
            } else if (attr == 29) {
                this.verticalBias = a.getFraction(attr, 1, 1, -1f);
                this.flags |= 0x20;
            } else if (attr == 32) {
                this.maxWidth = a.getDimensionPixelSize(attr, Integer.MAX_VALUE);
            } else if (attr == 31) {
                this.maxHeight = a.getDimensionPixelSize(attr, Integer.MAX_VALUE);
            } else if (attr == 34) {
                this.minWidth = a.getDimensionPixelSize(attr, 0);
                if (this.minWidth < 0) {
                    this.minWidth = 0;
                }
            } else if (attr == 33) {
                this.minHeight = a.getDimensionPixelSize(attr, 0);
                if (this.minHeight < 0) {
                    this.minHeight = 0;
                }
            } else if (attr == 24) {
                this.dependsOnId = a.getResourceId(attr, View.NO_ID);
            } else if (attr == 16) {
                if (a.getBoolean(attr, false)) {
                    this.flags |= 0x400000;
                }
            } else if (attr == 21) {
                // Bits 0x400 and 0x800 from this mask are the ones toString reports as flexH and
                // flexV.
                this.flags = (a.getInteger(attr, 0) & 0xc00) | this.flags;
            } else if (attr == 23) {
                this.flexWeight = a.getFloat(attr, 0.0f);
                this.flags |= 0x1000;
            } else if (attr == 22) {
                // The attribute's presence alone sets 0x4000; its value is never read.
                this.flags |= 0x4000;
            } else if (attr == 35) {
                // Keeps only the top four bits, so 0x30000005 adds 0x30000000.
                this.extraFlags |= (a.getInteger(attr, 0) & 0xf0000000);
            } else if (attr == 37) {
                if (a.getBoolean(attr, false)) {
                    this.flags |= 0x8000;
                }
            } else if (attr == 39) {
                if (a.getBoolean(attr, false)) {
                    this.flags |= 0x40;
                }
            } else if (attr == 26) {
                if (a.getBoolean(attr, false)) {
                    this.extraFlags |= 0x8000000;
                }
            } else if (attr == 36) {
                this.extraFlags |= (a.getInteger(attr, 0) & 0x600000);
            }
        }

        // Recycled before margin resolution, which uses only the locals gathered above.
        a.recycle();

        // A uniform margin overrides every other margin attribute, so a margin of 8 gives [8, 8,
        // 8, 8] even if a left margin of 4 was also given.
        if (margin >= 0) {
            this.setMargins(margin, margin, margin, margin);
        } else if (startMargin == Integer.MIN_VALUE && endMargin == Integer.MIN_VALUE) {
            this.leftMargin = leftMargin;
            this.topMargin = topMargin;
            this.rightMargin = rightMargin;
            this.bottomMargin = bottomMargin;
        } else {
            // When either start or end appeared, both are set along with the four side margins.
            // Integer.MIN_VALUE is the platform's marker for an unset relative margin, so an
            // absent one stays unset.
            this.setMarginStart(startMargin);
            this.setMarginEnd(endMargin);
            this.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
        }
    }

    // Reads a view id; a fraction value is stored in the percent field chosen by flag instead.
    public final int readAttachment(final TypedArray a, final int index, final int flag) {
        // An id reference is returned directly and leaves flags unchanged.
        int id = a.getResourceId(index, View.NO_ID);
        if (id == View.NO_ID) {
            // Without an id, a fraction such as 25% is stored as 0.25 in the percent field chosen
            // by flag, and NO_ID is returned. Any other value is read as an integer id, with NO_ID
            // as the default.
            final TypedValue value = a.peekValue(index);
            if (value != null && value.type == TypedValue.TYPE_FRACTION) {
                final float fraction = TypedValue.complexToFraction(value.data, 1f, 1f);
                switch (flag) {
                    case 4:
                        this.topPercent = fraction;
                        break;
                    case 1:
                        this.leftPercent = fraction;
                        break;
                    case 8:
                        this.bottomPercent = fraction;
                        break;
                    case 2:
                        this.rightPercent = fraction;
                        break;
                    default:
                        // Only the four side bits 1, 2, 4 and 8 are accepted.
                        throw new RuntimeException();
                }
                this.flags |= flag;
            } else {
                id = a.getInteger(index, View.NO_ID);
            }
        }
        return id;
    }

    @Override
    public final void setBaseAttributes(final TypedArray a, final int widthAttr, final int heightAttr) {
        // The defaults of 0 make a missing width or height yield 0 instead of the exception raised
        // by the base implementation.
        this.width = a.getLayoutDimension(widthAttr, 0);
        this.height = a.getLayoutDimension(heightAttr, 0);
    }

    @Override
    public final String toString() {
        // Appends attachments, flags, flex settings, sizes, margins and the left/top/right/bottom
        // fields to the base class text.
        return super.toString()
                + " gravity=0x"
                + Integer.toHexString(this.gravity)
                + " attachLeft="
                + this.leftAttach
                + " attachTop="
                + this.topAttach
                + " attachRight="
                + this.rightAttach
                + " attachBottom="
                + this.bottomAttach
                + " flags=0x"
                + Integer.toHexString(this.flags)
                + " flexH="
                + ((this.flags & 0x400) != 0)
                + " flexV="
                + ((this.flags & 0x800) != 0)
                + " flexWeight="
                + this.flexWeight
                + " gravity=0x"
                + Integer.toHexString(this.gravity)
                + " l_w="
                + this.width
                + " l_h="
                + this.height
                + " margins=["
                + this.leftMargin
                + ", "
                + this.topMargin
                + ", "
                + this.rightMargin
                + ", "
                + this.bottomMargin
                + "] l="
                + this.left
                + " t="
                + this.top
                + " r="
                + this.right
                + " b="
                + this.bottom;
    }

    /**
     * The argument's static type selects the base constructor that copies only width and height.
     * Margins start at 0, and every field here keeps its declared initial value.
     */
    public ConstraintLayoutParams(final ViewGroup.LayoutParams layoutParams) {
        super(layoutParams);
    }
}
