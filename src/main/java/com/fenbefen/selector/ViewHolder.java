/*
 * Caches one list row's views; the adapter stores it as the row's tag.
 */
package com.fenbefen.selector;

import android.widget.ImageView;
import android.widget.TextView;

class ViewHolder
{
    TextView dirName,toneName,toneTitle;
    int position;
    ImageView toneIcon,tonePlayButton;
}
