/*
 * Builds a list of groups, shared folders and connections from the PresentToken singleton and
 * shows them as tickable rows or as a plain display list. The listener constructor gathers all
 * three kinds, in that order. The type constructor runs that same init first, then replaces the
 * list with only the requested kind and leaves the listener null. Each bind styles the row from
 * its target, its mode and the account's online flag, and keeps tick states in a position-keyed
 * array. An empty list still shows one row with an empty-list message.
 */
package com.gartenex.kryptos.adapter

import android.content.res.ColorStateList
import android.graphics.Color
import android.util.SparseBooleanArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView

import com.gartenex.kryptos.R
import com.gartenex.kryptos.TokenLibrary.PresentToken
import com.gartenex.kryptos.utils.Enums.EncryptTarget
import com.gartenex.kryptos.utils.Enums.GroupMode
import com.gartenex.kryptos.utils.Enums.GroupType
import com.gartenex.kryptos.utils.uuid

class EncryptionSharesAdapter(private val listener: ShareOnClickListener?) :
    RecyclerView.Adapter<EncryptionSharesAdapter.EncryptionSharesViewHolder>() {

    /**
     * The token is read at construction for groups and connections, and again at every bind for
     * the account's online flag.
     */
    private val token: PresentToken = PresentToken.getInstance()
    private var shareableList: MutableList<Sharable> = mutableListOf()
    private var type: EncryptTarget? = null
    /**
     * Holds the tick state for each position; a position that was never set reads as false.
     */
    private val checked = SparseBooleanArray()

    /**
     * Runs for both constructors. Token groups are split by their type value, so a group whose
     * type is neither GROUP nor SHARED_FOLDER never becomes a row.
     */
    init {
        val groups = token.groups.filter { it.type == GroupType.GROUP.value }
            .map {
                Sharable(EncryptTarget.Group, it.guid.uuid, it.groupName, GroupMode.from(it.mode))
            }
        shareableList.addAll(groups)

        val folders = token.groups.filter { it.type == GroupType.SHARED_FOLDER.value }
            .map {
                Sharable(EncryptTarget.Folder, it.guid.uuid, it.groupName, GroupMode.from(it.mode))
            }
        shareableList.addAll(folders)

        val connections = token.connections.map {
            Sharable(EncryptTarget.Person, it.OtherGuid.uuid, it.Description, GroupMode.None)
        }
        shareableList.addAll(connections)
    }

    /**
     * Calls the primary constructor with a null listener, so init fills the mixed list before this
     * body swaps it for a single kind; rows then bind in display-only style.
     */
    constructor(type: EncryptTarget) : this(null) {
        this.type = type

        shareableList = when (type) {
            EncryptTarget.Person ->
                token.connections.map {
                    Sharable(EncryptTarget.Person, it.OtherGuid.uuid, it.Description, GroupMode.None)
                }.toMutableList()
            EncryptTarget.Group -> token.groups.filter { it.type == GroupType.GROUP.value }
                .map {
                    Sharable(EncryptTarget.Group, it.guid.uuid, it.groupName, GroupMode.from(it.mode))
                }.toMutableList()
            EncryptTarget.Folder -> token.groups.filter { it.type == GroupType.SHARED_FOLDER.value }
                .map {
                    Sharable(EncryptTarget.Folder, it.guid.uuid, it.groupName, GroupMode.from(it.mode))
                }.toMutableList()
        }
    }

    class EncryptionSharesViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EncryptionSharesViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)

        return EncryptionSharesViewHolder(layoutInflater.inflate(R.layout.item_groups, parent, false))
    }

    override fun onBindViewHolder(holder: EncryptionSharesViewHolder, position: Int) {
        // Display-only styling: the margins are in pixels, the tick box is hidden and the tint is
        // white. The listener is fixed at construction, so every row gets the same styling.
        if (listener == null) {
            val params = holder.itemView.findViewById<ConstraintLayout>(R.id.groupItem)
                .layoutParams as ViewGroup.MarginLayoutParams
            params.setMargins(35, 14, 35, 14)
            holder.itemView.findViewById<ConstraintLayout>(R.id.groupItem).layoutParams = params
            holder.itemView.findViewById<CheckBox>(R.id.groupNameCheckBox).visibility = View.GONE
            ViewCompat.setBackgroundTintList(
                holder.itemView.findViewById(R.id.groupItem),
                ColorStateList.valueOf(Color.WHITE)
            )
        }
        // This is the placeholder row that getItemCount allows for. The last branch covers Folder
        // and also a null type, and the early return skips the click handler.
        if (shareableList.isEmpty()) {
            holder.itemView.findViewById<TextView>(R.id.shareDescription).apply {
                text = when(this@EncryptionSharesAdapter.type) {
                    EncryptTarget.Person -> context.getString(R.string.connections_empty)
                    EncryptTarget.Group -> context.getString(R.string.groups_empty)
                    else -> context.getString(R.string.folders_empty)
                }
            }
            ViewCompat.setBackgroundTintList(
                holder.itemView.findViewById(R.id.groupItem),
                ColorStateList.valueOf(Color.TRANSPARENT)
            )
            holder.itemView.findViewById<ImageView>(R.id.shareIcon).visibility = View.GONE
            return
        }

        val sharable = shareableList[position]
        holder.itemView.findViewById<TextView>(R.id.shareDescription).text = sharable.name
        // A recycled row takes this item's own state, not the one it showed before.
        holder.itemView.isEnabled = true
        holder.itemView.findViewById<CheckBox>(R.id.groupNameCheckBox).isEnabled = true
        // The checked array, not the recycled box, decides the tick.
        holder.itemView.findViewById<CheckBox>(R.id.groupNameCheckBox).isChecked = checked[position]

        // The online icon is the default. An Online group while the account is offline gets a
        // greyed icon and a disabled row, an Offline group gets the offline icon, and any other
        // mode keeps the default.
        if (sharable.target == EncryptTarget.Group) {
            holder.itemView.findViewById<ImageView>(R.id.shareIcon).setImageResource(R.drawable.online_group)
            if (sharable.mode == GroupMode.Online && !token.account.online) {
                holder.itemView.findViewById<ImageView>(R.id.shareIcon)
                    .setImageResource(R.drawable.offsession_online_group)
                // A disabled view does not fire its click listener on touch.
                holder.itemView.isEnabled = false
                holder.itemView.findViewById<CheckBox>(R.id.groupNameCheckBox).isEnabled = false
            } else if (sharable.mode == GroupMode.Offline) {
                holder.itemView.findViewById<ImageView>(R.id.shareIcon)
                    .setImageResource(R.drawable.offline_group)
            }
        } else if (sharable.target == EncryptTarget.Folder){
            // Folders follow the same three-way choice as groups, with folder icons.
            holder.itemView.findViewById<ImageView>(R.id.shareIcon).setImageResource(R.drawable.shared_folder_online)
            if (sharable.mode == GroupMode.Online && !token.account.online) {
                holder.itemView.findViewById<ImageView>(R.id.shareIcon)
                    .setImageResource(R.drawable.shared_folder_default)
                holder.itemView.isEnabled = false
                holder.itemView.findViewById<CheckBox>(R.id.groupNameCheckBox).isEnabled = false
            } else if (sharable.mode == GroupMode.Offline) {
                holder.itemView.findViewById<ImageView>(R.id.shareIcon)
                    .setImageResource(R.drawable.shared_folder_offline)
            }
        } else { //EncryptTarget.Person
            holder.itemView.findViewById<ImageView>(R.id.shareIcon).setImageResource(R.drawable.connection)
        }
        // The lambda captures this bind's position and item. It flips the box, stores the new
        // state under that position and reports the target and uuid pair; with a null listener the
        // state is still stored.
        holder.itemView.setOnClickListener {
            holder.itemView.findViewById<CheckBox>(R.id.groupNameCheckBox).apply {
                this.isChecked = !holder.itemView.findViewById<CheckBox>(R.id.groupNameCheckBox).isChecked
                checked.put(position, this.isChecked)
                this@EncryptionSharesAdapter.listener?.shareClick(sharable.target to sharable.uuid, this.isChecked)
            }
        }
    }

    /**
     * One extra count keeps the placeholder row; its bind returns before indexing the empty list.
     */
    override fun getItemCount() = if (shareableList.isNotEmpty()) {
            shareableList.size
        } else {
            1
        }
}
