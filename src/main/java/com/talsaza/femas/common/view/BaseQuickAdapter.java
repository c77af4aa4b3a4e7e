/*
 * RecyclerView adapter over a caller-supplied list that inflates one layout for every row.
 * onCreateViewHolder inflates layoutId and builds the holder by reflection from the subclass's
 * second type argument; onBindViewHolder casts the holder, hands the item to the subclass's
 * abstract bind method and then routes the row's clicks to the registered listener.
 */
package com.talsaza.femas.common.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Constructor;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;

public abstract class BaseQuickAdapter<D, V extends BaseViewHolder> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The caller's list object is kept as given, so later changes to it show after the usual
     * notify calls; null is treated as empty.
     */
    private final List<D> data;
    private final int layoutId;
    private OnClickListener<D> clickListener;

    public BaseQuickAdapter(List<D> data, int layoutId) {
        this.data = data;
        this.layoutId = layoutId;
    }

    /**
     * The listener is read at click time, so one set after binding still receives clicks; with no
     * listener clicks are ignored.
     */
    private void dispatchClick(View view, int position, D item, View clicked) {
        if (clickListener != null) {
            clickListener.onClick(view, position, item);
        }
    }

    @Override
    public final int getItemCount() {
        return data != null ? data.size() : 0;
    }

    @Override
    public final void onBindViewHolder(
            RecyclerView.ViewHolder viewHolder,
            int position
    ) {
        // Skips binding for a null list or a position past its end.
        if (viewHolder == null || data == null || data.size() <= position) {
            return;
        }
        @SuppressWarnings("unchecked")
        V vh = (V) viewHolder;
        D datum = data.get(position);
        onBindViewHolder(vh, datum);
        View view = vh.getView();
        // Position and item are captured at bind time, so a click reports the values from the last
        // bind; rebinding a recycled view replaces the listener, so it never reports the item it
        // held before.
        view.setOnClickListener(clicked -> BaseQuickAdapter.this.dispatchClick(view, position, datum, clicked));
    }

    protected abstract void onBindViewHolder(V viewHolder, D data);

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(
            ViewGroup viewGroup,
            int viewType
    ) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View view = inflater.inflate(layoutId, viewGroup, false);
        return onCreateViewHolder(view);
    }

    // creates the holder from the subclass's second type argument via its (View) constructor
    protected V onCreateViewHolder(View view) {
        // This works only when the class's direct superclass is BaseQuickAdapter with a concrete
        // second argument, as in "class A extends BaseQuickAdapter<Item, ItemHolder>". A deeper
        // subclass or a type variable gives no Class and null is returned, so such subclasses
        // override this method.
        Type type = getClass().getGenericSuperclass();
        if (type instanceof ParameterizedType) {
            ParameterizedType parameterizedType = (ParameterizedType) type;
            Type[] typeArguments = parameterizedType.getActualTypeArguments();
            if (typeArguments.length > 1 && typeArguments[1] instanceof Class) {
                @SuppressWarnings("rawtypes")
                Class clazz = (Class) typeArguments[1];
                try {
                    Constructor<?> constructor = clazz.getDeclaredConstructor(View.class);
                    // Lets a private constructor, such as one in a private nested holder class, be
                    // called.
                    constructor.setAccessible(true);
                    //noinspection unchecked
                    return (V) constructor.newInstance(view);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    public void setClickListener(OnClickListener<D> listener) {
        this.clickListener = listener;
    }

    public interface OnClickListener<D> {
        void onClick(
                View view,
                int position,
                D data
        );
    }
}
