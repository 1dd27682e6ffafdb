// Stand-in for androidx's CardView, which no registry here serves: a FrameLayout without the
// card's rounded corners and shadow.
package androidx.cardview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CardView extends FrameLayout {
    /**
     * Only the inflation constructor exists here; androidx's CardView also takes a Context alone.
     */
    public CardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
