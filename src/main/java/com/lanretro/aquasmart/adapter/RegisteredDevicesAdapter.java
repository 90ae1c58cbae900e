/*
 * Shows registered devices through an ArrayAdapter, one row per ActionFeedbackModel with a running
 * number, its title description and a remove button. The constructor's list backs both this
 * adapter and the superclass, so refresh, setDataList and removeUserByName change the rows
 * directly. The caller must call notifyDataSetChanged after those calls. A remove click passes the
 * row's title description to the first RemoveDeviceListener returned by the application singleton.
 */
package com.lanretro.aquasmart.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.lanretro.aquasmart.AquasmartApplication;
import com.lanretro.aquasmart.R;
import com.lanretro.aquasmart.listener.RemoveDeviceListener;
import com.lanretro.aquasmart.model.ActionFeedbackModel;
import com.lanretro.aquasmart.utility.Logger;

import java.util.ArrayList;

public class RegisteredDevicesAdapter extends ArrayAdapter<ActionFeedbackModel> {
    String removeButtonName;
    private int removePos = -1;
    private Context context;
    private int resource;
    private ArrayList<ActionFeedbackModel> data;

    public RegisteredDevicesAdapter(Context context, int resource, ArrayList<ActionFeedbackModel> data) {
        // Resource 0 goes to the superclass because getView inflates the stored resource itself
        // and never uses the superclass row view.
        super(context, 0, data);
        this.data = data;
        this.context = context;
        this.resource = resource;

    }

    /**
     * Same as the other constructor but also sets the remove button label; the other one leaves
     * removeButtonName null.
     */
    public RegisteredDevicesAdapter(Context context, int resource, ArrayList<ActionFeedbackModel> data, String removeButtonName) {
        super(context, 0, data);
        this.data = data;
        this.context = context;
        this.resource = resource;
        this.removeButtonName = removeButtonName;
    }

    @Override
    public ActionFeedbackModel getItem(int position) {
        return super.getItem(position);
    }

    @Override
    public int getPosition(ActionFeedbackModel item) {
        return super.getPosition(item);
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;
        Holder holder = null;
        if (v == null) {
            v = LayoutInflater.from(getContext()).inflate(resource, null);
            holder = new Holder();
            holder.title = v.findViewById(R.id.tv_title);
            holder.titledescription = v.findViewById(R.id.tv_title_description);
            holder.btn_remove = v.findViewById(R.id.btn_remove);
            // The label is the same for every row, so it is set only when a row is first inflated,
            // not on reuse.
            holder.btn_remove.setText(removeButtonName);
            v.setTag(holder);
        } else {
            holder = (Holder) v.getTag();
        }
        if (data.size() > 0) {
            // Rows are numbered from 1, so position 0 shows "1" and position 4 shows "5".
            holder.title.setText(String.format("%d", position + 1));
            holder.titledescription.setText(data.get(position).getTitledescription());
        }
        // The listener is replaced on every call because a recycled row must report its new
        // position, not the one it was first bound to.
        holder.btn_remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removePos = position;
                // Only the first registered listener is notified
                for (final RemoveDeviceListener listener : AquasmartApplication.getInstance()
                        .getUIListeners(RemoveDeviceListener.class)) {
                    listener.onRemoveDevice(data.get(position).getTitledescription());
                    break;
                }
            }
        });
        return v;
    }


    @Override
    public void remove(ActionFeedbackModel object) {
        super.remove(object);
    }

    public void refresh(ArrayList<ActionFeedbackModel> arrayList) {
        this.data.clear();
        this.data.addAll(arrayList);
    }

    public void setDataList(ArrayList<ActionFeedbackModel> list) {
        this.data.clear();
        this.data.addAll(list);

    }

    public boolean removeUserByName(String nameRemoving) {
        try {
            Logger.d("", "Device is Removed by removeUserByName :"+nameRemoving+"Data list="+data.toString());
            for (ActionFeedbackModel user : this.data) {
                if (user.getTitledescription().equalsIgnoreCase(nameRemoving)) {
                    // Returning right after remove ends the for-each before its iterator advances
                    // again, which would throw ConcurrentModificationException. Only the first
                    // case-insensitive match is removed.
                    this.data.remove(user);
                    return true;
                }else{
                    Logger.d("", "Device :"+data.toString());
                }
            }
        } catch (Exception e) {
            // Any exception, such as one from a null title description, is logged and the method
            // returns false.
            Logger.d("", "Device is Removed by removeUserByName Adapter :" + e.toString());
        }
        return false;
    }

    class Holder {
        TextView title;
        TextView titledescription;
        Button btn_remove;
    }
}
