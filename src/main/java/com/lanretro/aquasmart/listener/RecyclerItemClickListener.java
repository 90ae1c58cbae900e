/*
 * List callbacks for item clicks with a MultiJsonModel, edit-button visibility and mode; not a
 * BaseUIListener.
 */
package com.lanretro.aquasmart.listener;

import com.lanretro.aquasmart.model.MultiJsonModel;

public interface RecyclerItemClickListener {
    void onItemClickListener(MultiJsonModel model);
    void setEditButtonVisibility(boolean isVisible);
    void setMode(String mode);
}
