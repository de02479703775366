/*
 * Shows a list of strings as settings rows in a RecyclerView and reports which row was tapped.
 * onCreateViewHolder inflates the row layout, and onBindViewHolder writes the item text into it
 * and then calls bind. bind attaches a click handler that passes the row's position to the
 * SettingsListener.
 */
package com.gartenex.kryptos.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.gartenex.kryptos.R
import com.gartenex.kryptos.ui.main.SettingsListener

class SettingsAdapter(private val items: List<String>, private val context: Context, private val menuListener: SettingsListener):
    RecyclerView.Adapter<SettingsAdapter.MainViewHolder>() {

    class MainViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Each bind replaces the previous click handler, so a recycled view reports the position
         * it was most recently bound to.
         */
        fun bind(position: Int, listener: SettingsListener) {

            itemView.setOnClickListener(View.OnClickListener {
                listener.onItemClick(position)
            })
        }

    }

    override fun onCreateViewHolder( parent: ViewGroup,
                                     viewType: Int): SettingsAdapter.MainViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // attachToRoot is false because RecyclerView adds the row view to its parent itself.
        val v = inflater.inflate(R.layout.item_settings, parent, false)
        return MainViewHolder(v)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: SettingsAdapter.MainViewHolder, position: Int) {
        val item = items[position]
        val textItem = holder.itemView.findViewById<TextView>(R.id.settingsItemName)
        textItem.text = item
        holder.bind(position, menuListener)
    }
}
