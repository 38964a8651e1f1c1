/*
 * Supplies pager pages, one inflated slide_item view per Slide, showing its image file,
 * description and page label. Each instantiated page is kept in views under its position until
 * destroyItem drops it. This lets setTextEnabled update the descriptions on pages already built as
 * well as on later ones. The page view itself is the key object, matched by identity in
 * isViewFromObject.
 */
package net.gartavel.audio.items;

import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import net.gartavel.audio.R;

public class ImagePagerAdapter extends PagerAdapter {
    private List<Slide> slides;
    /**
     * Live pages by position; an entry exists only between instantiateItem and destroyItem for
     * that position.
     */
    SparseArray<View> views = new SparseArray<>();
    private boolean textEnabled = true;

    public ImagePagerAdapter(List<Slide> slides) {
        this.slides = slides;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        views.remove(position);
    }

    @Override
    public int getCount() {
        return slides != null ? slides.size() : 0;
    }

    public Slide getSlide(int position) {
        return slides != null ? slides.get(position) : null;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Slide slide = getSlide(position);
        LayoutInflater inflater = LayoutInflater.from(container.getContext());
        View view = inflater.inflate(R.layout.slide_item, container, false);
        ImageView imageView = (ImageView) view.findViewById(R.id.image);
        imageView.setImageURI(Uri.fromFile(slide.getImageFile()));
        TextView textDescription = (TextView) view.findViewById(R.id.description);
        textDescription.setText(slide.getDescription());
        // The description shows only when it is non-empty and text is enabled, so an empty
        // description stays GONE even while textEnabled is true.
        textDescription.setVisibility(!TextUtils.isEmpty(slide.getDescription()) && textEnabled ? View.VISIBLE : View.GONE);
        TextView textPage = (TextView) view.findViewById(R.id.page);
        textPage.setText(slide.getPage());
        container.addView(view);
        views.put(position, view);
        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    public void setTextEnabled(boolean enabled) {
        textEnabled = enabled;
        // SparseArray keys are sparse positions, so it walks by index and reads each key; for
        // example, keys 3, 4 and 5 sit at indices 0, 1 and 2.
        for (int i = 0; i < views.size(); i++) {
            int key = views.keyAt(i);
            View view = views.get(key);
            TextView textView = (TextView) view.findViewById(R.id.description);
            Slide slide = getSlide(key);
            textView.setText(slide.getDescription());
            textView.setVisibility(!TextUtils.isEmpty(slide.getDescription()) && enabled ? View.VISIBLE : View.GONE);
        }
    }
}
