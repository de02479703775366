/*
 * Shows a caller-supplied list of target, UUID and name triples as tickable rows and reports every
 * toggle to a required listener. Group entries are looked up in the PresentToken groups to choose
 * their icon and enabled state, using the account's online flag. Tick states live in a
 * position-keyed array, so recycled rows show the right tick.
 */
package com.gartenex.kryptos.adapter

import android.util.SparseBooleanArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.gartenex.kryptos.R
import com.gartenex.kryptos.TokenLibrary.PresentToken
import com.gartenex.kryptos.utils.Enums.EncryptTarget
import com.gartenex.kryptos.utils.Enums.GroupMode

import java.util.UUID

import kotlin.Triple

/**
 * The list is used as given, and its order is the row order.
 */
class GroupListAdapter(private val shareableList: List<Triple<EncryptTarget, UUID, String>>, private val listener: ShareOnClickListener) : RecyclerView.Adapter<GroupListAdapter.GroupListViewHolder>() {
    class GroupListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    private val _token = PresentToken.getInstance()
    /**
     * A position that was never set reads as false.
     */
    private val checked = SparseBooleanArray()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GroupListViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)

        return GroupListViewHolder(layoutInflater.inflate(R.layout.item_groups, parent, false))
    }

    override fun getItemCount() = shareableList.size


    override fun onBindViewHolder(holder: GroupListViewHolder, position: Int) {
        val share = shareableList[position]
        // A recycled row takes this item's own state, not the one it showed before.
        holder.itemView.isEnabled = true
        holder.itemView.findViewById<CheckBox>(R.id.groupNameCheckBox).isEnabled = true
        holder.itemView.findViewById<CheckBox>(R.id.groupNameCheckBox).isChecked = checked[position]

        if (share.first == EncryptTarget.Group) {
            // A Group triple whose UUID matches no token group, or whose group is not Online, gets
            // the offline icon.
            val group = _token.groups.firstOrNull { it.guid == share.second.toString() }
            if (group != null && group.mode == GroupMode.Online.value) {
                holder.itemView.findViewById<ImageView>(R.id.shareIcon).setImageResource(R.drawable.online_group)
                // If the account is offline, the row and its box are disabled, so touches do not
                // fire the click listener.
                if(!_token.account.online) {
                    holder.itemView.isEnabled = false
                    holder.itemView.findViewById<CheckBox>(R.id.groupNameCheckBox).isEnabled = false
                    holder.itemView.findViewById<ImageView>(R.id.shareIcon).setImageResource(R.drawable.offsession_online_group)
                }
            } else {
                holder.itemView.findViewById<ImageView>(R.id.shareIcon).setImageResource(R.drawable.offline_group)
            }
        } else {
            // Every target other than Group, Folder included, gets the connection icon.
            holder.itemView.findViewById<ImageView>(R.id.shareIcon).setImageResource(R.drawable.connection)
        }
        holder.itemView.findViewById<TextView>(R.id.shareDescription).text = share.third
        // Flips the box, stores the new state under the position captured at bind time, and sends
        // the target and UUID with it.
        holder.itemView.setOnClickListener {
            holder.itemView.findViewById<CheckBox>(R.id.groupNameCheckBox).apply {
                this.isChecked = !holder.itemView.findViewById<CheckBox>(R.id.groupNameCheckBox).isChecked
                checked.put(position, this.isChecked)
                this@GroupListAdapter.listener.shareClick(share.first to share.second, this.isChecked)
            }
        }
    }
}
