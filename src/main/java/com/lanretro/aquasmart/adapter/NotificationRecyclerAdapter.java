/*
 * Binds notification records to cards in a RecyclerView list. The adapter reads each
 * NotificationBean from a list it shares with the caller by reference. For each card it formats
 * the timestamp, shows or hides an unread marker, and builds a bold "Reason :" line. The text of
 * that line and whether the pump status row shows depend on the response type and on the reason.
 * Which text is used is chosen by comparing the bean's reason with
 * Util.getReasonByNotificationNumber for a fixed set of numbers, and the nested holder looks up
 * the card's views once so binding only sets their content.
 */
package com.lanretro.aquasmart.adapter;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanretro.aquasmart.R;
import com.lanretro.aquasmart.constants.CommandUtil;
import com.lanretro.aquasmart.model.NotificationBean;
import com.lanretro.aquasmart.utility.Util;

import java.util.ArrayList;

public class NotificationRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    String err = "17";
    View view;

    String dayno;
    String scheduleid = "1";
    String scheduleenable = "1";
    String date1;
    String starttime = "1";
    String stoptime = "1";
    ArrayList<NotificationBean> notifications = new ArrayList<>();
    Context _context ;
    String[] codes = { "1", "2" };
    String[] labels = { "ON", "OFF" };

    /**
     * Keeps the caller's list itself rather than a copy, so later changes there are what
     * getItemCount and binding see once the caller notifies the adapter. The raw ArrayList is
     * assigned unchecked, so it must hold NotificationBean elements or the get in onBindViewHolder
     * throws ClassCastException.
     */
    public NotificationRecyclerAdapter(ArrayList notifications, Context context) {
        this.notifications = notifications;
        _context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, int i) {
        // Inflates without a parent, so the layout parameters on the card's root in XML are not
        // applied. The view is also stored in a field that each call overwrites.
        view = LayoutInflater.from(_context).inflate(R.layout.notification_recycler_card,null,false);
        return new NotificationItemHolder(view);
    }

    @Override
    public void onBindViewHolder( RecyclerView.ViewHolder holder, final int position) {

        // The cast holds because onCreateViewHolder only ever returns NotificationItemHolder.
        NotificationItemHolder viewHolder = (NotificationItemHolder) holder;
        final NotificationBean notificationBean = notifications.get(position);
        viewHolder.tv_date.setText(Util.convertTimeStampToDateTime(notificationBean.getmDate()));
        viewHolder.tv_pumpstatus.setText(notificationBean.getmPumpStatus());
        // For read items INVISIBLE hides the unread marker but keeps its space in the layout,
        // unlike GONE.
        if(!notificationBean.ismIsRead()){
            viewHolder.iv_notify.setVisibility(View.VISIBLE);
        }else{
            viewHolder.iv_notify.setVisibility(View.INVISIBLE);
        }
        Spanned result;
        // getmResonseType must be non-null, since equals is called on it. Only this response type
        // looks at the reason code; every other type shows the bean's source instead.
        if (notificationBean.getmResonseType().equals(CommandUtil.cmd_pump_status_error_response8510)) {
            // Reasons 1, 19 and 26 hide the pump status row; the others show it
            if (notificationBean.getMReason().equalsIgnoreCase(Util.getReasonByNotificationNumber(1))) {
                // The reasons are tried in the order 1, 19, 26, 27, 24, 25, 17, and the first
                // case-insensitive match wins. getMReason must be non-null here.
                viewHolder.len_lay_pumpstatus.setVisibility(View.GONE);
                // The Html.fromHtml overload with a mode flag exists from API 24 (N), so older
                // devices use the one-argument form; both render the label bold. The description
                // is appended unchanged, so any markup it contains is parsed as HTML too.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    result = Html.fromHtml("<b>Reason : </b>" + notificationBean.getmReasonDesc(), Html.FROM_HTML_MODE_LEGACY);
                } else {
                    result = Html.fromHtml("<b>Reason : </b>" + notificationBean.getmReasonDesc());
                }
                viewHolder.tv_reason.setText(result);
            }else if (notificationBean.getMReason().equalsIgnoreCase(Util.getReasonByNotificationNumber(19))) {
                viewHolder.len_lay_pumpstatus.setVisibility(View.GONE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    result = Html.fromHtml("<b>Reason : </b>" + notificationBean.getmReasonDesc(), Html.FROM_HTML_MODE_LEGACY);
                } else {
                    result = Html.fromHtml("<b>Reason : </b>" + notificationBean.getmReasonDesc());
                }
                viewHolder.tv_reason.setText(result);
            }else if (notificationBean.getMReason().equalsIgnoreCase(Util.getReasonByNotificationNumber(26))) {
                viewHolder.len_lay_pumpstatus.setVisibility(View.GONE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    result = Html.fromHtml("<b>Reason : </b>" + notificationBean.getmReasonDesc(), Html.FROM_HTML_MODE_LEGACY);
                } else {
                    result = Html.fromHtml("<b>Reason : </b>" + notificationBean.getmReasonDesc());
                }
                viewHolder.tv_reason.setText(result);
            }else if (notificationBean.getMReason().equalsIgnoreCase(Util.getReasonByNotificationNumber(27))) {
                // Every branch sets the row's visibility explicitly because holders are recycled,
                // and a card left GONE for an earlier item would otherwise stay hidden.
                viewHolder.len_lay_pumpstatus.setVisibility(View.VISIBLE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    result = Html.fromHtml("<b>Reason : </b>" + notificationBean.getmReasonDesc(), Html.FROM_HTML_MODE_LEGACY);
                } else {
                    result = Html.fromHtml("<b>Reason : </b>" + notificationBean.getmReasonDesc());
                }
                viewHolder.tv_reason.setText(result);
            }else if (notificationBean.getMReason().equalsIgnoreCase(Util.getReasonByNotificationNumber(24))) {
                viewHolder.len_lay_pumpstatus.setVisibility(View.VISIBLE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    result = Html.fromHtml("<b>Reason : </b>" + notificationBean.getmReasonDesc(), Html.FROM_HTML_MODE_LEGACY);
                } else {
                    result = Html.fromHtml("<b>Reason : </b>" + notificationBean.getmReasonDesc());
                }
                viewHolder.tv_reason.setText(result);
            }else if (notificationBean.getMReason().equalsIgnoreCase(Util.getReasonByNotificationNumber(25))) {
                viewHolder.len_lay_pumpstatus.setVisibility(View.VISIBLE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    result = Html.fromHtml("<b>Reason : </b>" + notificationBean.getmReasonDesc(), Html.FROM_HTML_MODE_LEGACY);
                } else {
                    result = Html.fromHtml("<b>Reason : </b>" + notificationBean.getmReasonDesc());
                }
                viewHolder.tv_reason.setText(result);
            }else if (notificationBean.getMReason().equalsIgnoreCase(Util.getReasonByNotificationNumber(17))) {
                viewHolder.len_lay_pumpstatus.setVisibility(View.VISIBLE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    result = Html.fromHtml("<b>Reason : </b>" + notificationBean.getmReasonDesc(), Html.FROM_HTML_MODE_LEGACY);
                } else {
                    result = Html.fromHtml("<b>Reason : </b>" + notificationBean.getmReasonDesc());
                }
                viewHolder.tv_reason.setText(result);
            }
            else {
                // No lookup matched, so the raw reason value is printed instead of a description.
                // For example, a reason equal to none of the seven looked-up values leaves the
                // pump status row visible and shows "Reason : " followed by that value.
                viewHolder.len_lay_pumpstatus.setVisibility(View.VISIBLE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    result = Html.fromHtml("<b>Reason : </b>" + notificationBean.getMReason(), Html.FROM_HTML_MODE_LEGACY);
                } else {
                    result = Html.fromHtml("<b>Reason : </b>" + notificationBean.getMReason());
                }
                viewHolder.tv_reason.setText(result);
            }
        }else{
            // Other response types keep the "Reason :" label but fill it with the bean's source.
            viewHolder.len_lay_pumpstatus.setVisibility(View.VISIBLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                result = Html.fromHtml("<b>Reason : </b>" + notificationBean.getmSource(), Html.FROM_HTML_MODE_LEGACY);
            } else {
                result = Html.fromHtml("<b>Reason : </b>" + notificationBean.getmSource());
            }
            viewHolder.tv_reason.setText(result);
        }
    }

    @Override
    public int getItemCount() {
        return notifications.size();
    }

    class NotificationItemHolder extends RecyclerView.ViewHolder{
        TextView tv_date,tv_pumpstatus,tv_pumpstatusName,tv_reason,tv_tank;
        LinearLayout len_lay_pumpstatus;
        ImageView iv_notify;

        /**
         * Looks up the card's child views once per inflated card so onBindViewHolder can reuse
         * them each time RecyclerView recycles the card.
         */
        public NotificationItemHolder(View itemView) {
            super(itemView);
            tv_date= itemView.findViewById(R.id.tv_date);
            tv_pumpstatusName= itemView.findViewById(R.id.tv_pumpstatusName);
            tv_pumpstatus= itemView.findViewById(R.id.tv_pumpstatus);
            tv_reason= itemView.findViewById(R.id.tv_reason);
            iv_notify= itemView.findViewById(R.id.iv_notify);
            len_lay_pumpstatus= itemView.findViewById(R.id.len_lay_pumpstatus);

        }
    }
}
