// Stand-in for DiscreteScrollView's
// com.yarolegovich.discretescrollview.transform.DiscreteScrollItemTransformer (not served here):
// changes an item by its distance from the centre (0 at the centre, -1 or 1 one item away).
package com.yarolegovich.discretescrollview.transform;

import android.view.View;

public interface DiscreteScrollItemTransformer {
    void transformItem(View item, float position);
}
