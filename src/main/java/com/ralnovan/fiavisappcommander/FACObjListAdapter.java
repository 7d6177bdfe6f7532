/*
 * Adapts a caller-supplied list of FACObj items into list rows. getView reuses or inflates a row
 * and binds the object to its FACViewObj, applying the project's colours and storing the view back
 * on the object. It also routes the row's touches to MainActivity.handleObjTouch.
 */
package com.ralnovan.fiavisappcommander;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public class FACObjListAdapter extends BaseAdapter
{
    private final Context mContext;
    private final ArrayList<FACObj> mListItems;
    private final LayoutInflater mLayoutInflater;
    private final FACProject mProj;

    public FACObjListAdapter(Context context, ArrayList<FACObj> listItems, FACProject proj)
    {
        mContext = context;
        // The list is kept by reference, so resetAllData empties the caller's list too, and
        // outside changes show up in getCount.
        mListItems = listItems;
        mProj = proj;
        mLayoutInflater = LayoutInflater.from(context);
    }
    void resetAllData()
    {
        mListItems.clear();
    }

    @Override
    public int getCount()
    {
        return mListItems.size();
    }

    @Override
    public FACObj getItem(int position)
    {
        return mListItems.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The id is just the position, so an item's id changes whenever items before it are added
        // or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view;

        // a recycled view needs an explicit redraw
        boolean updateDraw;
        if (convertView == null)
        {
            view = mLayoutInflater.inflate(R.layout.list_item, parent, false);
            updateDraw = false;
        }
        else
        {
            view = convertView;
            // A reused row may still show the previous object's drawing, so it is invalidated
            // after rebinding.
            updateDraw = true;
        }
        FACObj fo = mListItems.get(position);
        if (fo != null)
        {
            FACViewObj fvo = view.findViewById(R.id.list_item_text_view);
            if (fvo != null)
            {
                fvo.setObj(fo);
                mProj.setObjViewColors(fvo, fo);
                fo.mView = fvo;
                fvo.setOnTouchListener((v, event) ->
                {
                    // The context must be a MainActivity or this cast fails when touched; the
                    // object is read from the view, so the latest binding wins.
                    return ((MainActivity) mContext).handleObjTouch(((FACViewObj) v).getObj(), event);
                });
                if (updateDraw)
                {
                    fvo.invalidate();
                }
            }
        }
        return view;
    }
}
