/*
 * Lists schedules in a RecyclerView, each row showing its index, start and stop time, and an
 * on/off toggle, all read from the model's data map. Key "02" is the schedule value sent in
 * packets, "03" holds the state ("1" on, "2" off), and "04" to "07" are the other packet fields,
 * with "05" and "06" as start and stop minutes. Tapping a row selects it: the bad field is cleared
 * on all models and set to "1" on this one, and the RecyclerItemClickListener is told. Toggling
 * writes a packet through USBBroadcastReceiver and reports the new mode to the same listener.
 */
package com.lanretro.aquasmart.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lanretro.aquasmart.R;
import com.lanretro.aquasmart.constants.PacketsUrl;
import com.lanretro.aquasmart.listener.RecyclerItemClickListener;
import com.lanretro.aquasmart.model.MultiJsonModel;
import com.lanretro.aquasmart.receiver.USBBroadcastReceiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SchedulerAdapter extends RecyclerView.Adapter<SchedulerAdapter.MyViewHolder> {
    private Context context;
    private List<MultiJsonModel> dataList;
    private RecyclerItemClickListener listener;

    public void refreshUi(ArrayList<MultiJsonModel> schedularList) {
        // dataList is the list given to the constructor, so clearing it also clears the caller's
        // list. Passing the list from getItemList here would empty it before the copy, leaving no
        // rows.
        dataList.clear();
        dataList.addAll(schedularList);
        notifyDataSetChanged();
    }

    public List<MultiJsonModel> getItemList() {
        return dataList;
    }

    public void setDefaultModel() {
        // Clears the selection marker on every row without redrawing; the row click calls
        // notifyDataSetChanged after marking the new row.
        for (MultiJsonModel model : dataList) {
            model.setBad("");
        }
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        public TextView col1, col2, col21, col22;
        public ToggleButton col3;

        public MyViewHolder(View view) {
            super(view);
            col1 = view.findViewById(R.id.col_1);
            col21 = view.findViewById(R.id.col_21);
            col22 = view.findViewById(R.id.col_22);
            col3 = view.findViewById(R.id.col_3);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A second tap on the selected row deselects it and passes null to the
                    // listener. A tap on any other row moves the single selection there.
                    if (dataList.get(getAdapterPosition()).getBad() != null && dataList.get(getAdapterPosition()).getBad().equalsIgnoreCase("1")) {
                        dataList.get(getAdapterPosition()).setBad("");
                        listener.onItemClickListener(null);
                        listener.setEditButtonVisibility(false);
                    } else {
                        setDefaultModel();
                        dataList.get(getAdapterPosition()).setBad("1");
                        listener.onItemClickListener(dataList.get(getAdapterPosition()));
                        listener.setEditButtonVisibility(true);
                    }
                    // Redraws every row so that the previously selected row also loses its
                    // highlight.
                    notifyDataSetChanged();
                }
            });
        }
    }


    public SchedulerAdapter(List<MultiJsonModel> dataList, RecyclerItemClickListener listener, Context context) {
        this.dataList = dataList;
        this.listener = listener;
        this.context = context;
    }


    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        final MultiJsonModel model = dataList.get(position);
        HashMap<String, String> map = model.getData();

        // The addition runs before the string concatenation, so position 2 shows "3".
        holder.col1.setText(position + 1 + "");
        // Start and stop times are stored as minutes since midnight
        int startMinutes = Integer.parseInt(map.get("05").toString());
        // For example, "545" gives 545 / 60 = 9 hours and 545 % 60 = 5 minutes, shown as "09 :
        // 05". Keys "05" and "06" must hold decimal integers, or parseInt throws
        // NumberFormatException.
        int startHours = startMinutes / 60;
        int startMin = startMinutes % 60;
        holder.col21.setText(String.format("%02d", startHours) + " : " + String.format("%02d", startMin));

        int endMinutes = Integer.parseInt(map.get("06").toString());
        int endHours = endMinutes / 60;
        int endMin = endMinutes % 60;
        holder.col22.setText(String.format("%02d", endHours) + " : " + String.format("%02d", endMin));

        // The old listener is removed before setChecked, so restoring a recycled toggle's state
        // does not fire it and send a packet.
        holder.col3.setOnCheckedChangeListener(null);
        // A "03" value other than "1" or "2" leaves the toggle's checked state and background as
        // the recycled holder last had them.
        if (map.get("03").toString().equalsIgnoreCase("1")) {
            holder.col3.setChecked(true);
            holder.col3.setBackgroundResource(R.drawable.schedule_on);
        } else if (map.get("03").toString().equalsIgnoreCase("2")) {
            holder.col3.setChecked(false);
            holder.col3.setBackgroundResource(R.drawable.schedule_off);
        }

        // Both colours are set explicitly so a recycled row doesn't keep another item's highlight;
        // blue_tabhost marks the selected row.
        if (model.getBad() != null && model.getBad().equalsIgnoreCase("1")) {
            holder.itemView.setBackgroundColor(context.getResources().getColor(R.color.blue_tabhost));
        } else {
            holder.itemView.setBackgroundColor(context.getResources().getColor(R.color.blue_light));
        }

        holder.col3.setOnCheckedChangeListener(null);
        holder.col3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking sends create/save with enable "1" and fields "02", "04" to "07".
                // Unchecking sends disable ("2") for schedule "02". These values must be Strings,
                // or the calls throw ClassCastException. The model's "03" follows the toggle, so a
                // redraw before the refreshed list arrives keeps the new state.
                model.getData().put("03", isChecked ? "1" : "2");
                if (isChecked) {
                    USBBroadcastReceiver.write(PacketsUrl.createOrSaveSchedule("1", model.getData().get("02"), "1", model.getData().get("04"),
                            model.getData().get("05"), model.getData().get("06"), model.getData().get("07")));
                    listener.setMode("Enabled");
                } else {
                    USBBroadcastReceiver.write(PacketsUrl.deleteOrDisableSchedule(model.getData().get("02"), "2"));
                    listener.setMode("Disabled");
                }

                buttonView.setTag(null);
            }
        });
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.sheduler_row, parent, false);
        return new MyViewHolder(itemView);
    }
}
