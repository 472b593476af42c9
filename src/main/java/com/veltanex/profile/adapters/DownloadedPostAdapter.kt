/*
 * Shows downloaded posts in a RecyclerView and sends user taps back to the caller through two
 * callbacks. onCreateViewHolder inflates each row and hands the adapter's onAction to a
 * ViewHolder. onBindViewHolder wires the row tap to onClickItem and the delete, repost and share
 * icons to onAction, then lets the holder fill the views. The holder's overflow button builds a
 * popup menu whose entries copy the caption or its hashtags, open the poster's profile, or forward
 * the same three PostAction values to onAction. items is shared mutable state that removeItem
 * edits in place before notifying the list.
 */
package com.veltanex.profile.adapters

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPopupHelper
import androidx.recyclerview.widget.RecyclerView
import com.veltanex.profile.R
import com.veltanex.profile.ViewIds
import com.veltanex.profile.enums.PostAction
import com.veltanex.profile.models.DownloadedPostEntityModel
import com.veltanex.profile.utils.ImageLoader
import de.hdodenhof.circleimageview.CircleImageView
import java.util.regex.Matcher
import java.util.regex.Pattern

/**
 * items may be null, which shows as an empty list; onClickItem receives the tapped post and
 * onAction receives a post with the chosen action.
 */
class DownloadedPostAdapter(
    val items: ArrayList<DownloadedPostEntityModel>?,
    val onClickItem: (DownloadedPostEntityModel?) -> Unit,
    val onAction: (DownloadedPostEntityModel?, PostAction) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(){
    fun removeItem(model: DownloadedPostEntityModel?){
        // indexOf matches by equality and never returns null, so the elvis throw fires only when
        // the list itself is null; a model not in the list gives -1 and nothing changes.
        val index = items?.indexOf(model) ?: throw NullPointerException()
        if(index>-1){
            items.removeAt(index)
            // Notifying only the removed index lets the RecyclerView animate that row out without
            // rebinding the whole list.
            notifyItemRemoved(index)
        }
    }

    override fun getItemCount(): Int {
        // A null list counts as zero rows.
        return items?.size ?: 0
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // The cast holds because onCreateViewHolder only creates ViewHolder instances.
            val viewHolder = (holder as ViewHolder)
            val model = items?.get(position)
            // Listeners are reset on every bind because rows are recycled and must act on the
            // model at this position, not one bound earlier.
            holder.itemView.setOnClickListener {
                onClickItem(model)
            }
            holder.itemView.findViewById<ImageView>(ViewIds.img_delete).setOnClickListener {
                onAction(model,PostAction.DELETE)
            }
            holder.itemView.findViewById<ImageView>(ViewIds.img_zf).setOnClickListener {
                onAction(model,PostAction.REPOST)
            }
            holder.itemView.findViewById<ImageView>(ViewIds.img_share).setOnClickListener {
                onAction(model,PostAction.SHARE)
            }
            viewHolder.bindModel(model)
    }
    /**
     * onAction is kept here so the popup menu reports delete, share and repost the same way the
     * row icons do.
     */
    class ViewHolder(
        v: View,
        val onAction: (DownloadedPostEntityModel?, PostAction) -> Unit
    ) : RecyclerView.ViewHolder(v) {
        private val view:View
        init {
            view = v
        }
        fun bindModel(model: DownloadedPostEntityModel?) {
              // Thumbnail and avatar both load through ImageLoader; a null model passes null
              // paths.
              ImageLoader.loadImage(view.findViewById<ImageView>(ViewIds.imgview),model?.thumbnailPath)
                  ImageLoader.loadImage(view.findViewById<CircleImageView>(ViewIds.img_item_feed_head),model?.profilePicture)
              view.findViewById<TextView>(ViewIds.tv_item_feed_username).text = model?.username
              view.findViewById<TextView>(ViewIds.expandable_text).text =
                  model?.text
              // The type picks the badge: "GraphVideo" or "GraphStoryVideo" shows a camera icon,
              // "GraphSidecar" shows a list icon, and anything else, including null, hides it.
              if(model?.type == "GraphVideo" || model?.type == "GraphStoryVideo") {
                  view.findViewById<ImageView>(ViewIds.icon_video).visibility = View.VISIBLE
                  view.findViewById<ImageView>(ViewIds.icon_video)
                      .setImageResource(R.drawable.ic_videocam_black_24dp)
              }else if(model?.type == "GraphSidecar") {
                  view.findViewById<ImageView>(ViewIds.icon_video).visibility = View.VISIBLE
                  view.findViewById<ImageView>(ViewIds.icon_video)
                      .setImageResource(R.drawable.ic_post_list_white_24dp)
              }else{
                  // Hiding the badge here is needed because a recycled row may still show the
                  // badge of an earlier video or sidecar post.
                  view.findViewById<ImageView>(ViewIds.icon_video).visibility = View.GONE
              }
              // The new listener captures this bind's model, so the menu acts on the post now
              // shown.
              view.findViewById<ImageView>(ViewIds.icon_more).setOnClickListener(MenuButtonClickListener(model))
          }

            // Opens the profile in the Instagram app, falling back to the browser
            private fun launchInstagram(username: String?,context:Context) {
                // The "_u/" form is sent only to the pinned app package; the fallback intent
                // carries no package, so any handler of the plain profile URL may open it.
                val uri: Uri = Uri.parse("http://instagram.com/_u/$username")
                val instagramIntent = Intent(Intent.ACTION_VIEW, uri)
                instagramIntent.setPackage("com.instagram.android")
                try {
                    context.startActivity(instagramIntent)
                } catch (e: ActivityNotFoundException) {
                    context.startActivity(Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("http://instagram.com/$username")
                    ))
                }
            }
          inner class MenuButtonClickListener(private val model: DownloadedPostEntityModel?) : View.OnClickListener {
              override fun onClick(v:View) {
                 // A fresh menu is built on each tap, so nothing carries over between popups.
                 val pop =  MenuBuilder(view.context)
                  pop.setCallback(MenuItemClickListener())
                 // A postId of "0" selects the profile menu layout; any other id, or a null model,
                 // selects the regular item menu.
                 val menu =  if(model?.postId == "0") R.menu.menu_downloaded_profile_item else R.menu.menu_downloaded_item
                  MenuInflater(view.context).inflate(menu, pop)
                  MenuPopupHelper(
                      view.context,
                      pop,
                      view.findViewById<ImageView>(ViewIds.icon_more)
                  ).apply{
                      // Forces icons to show beside the menu text, which popup menus leave out by
                      // default.
                      setForceShowIcon(true)
                  }
                      .run{
                          show()
                      }

              }
              inner class MenuItemClickListener : MenuBuilder.Callback {
                  override fun onMenuItemSelected(menu: MenuBuilder, item: MenuItem): Boolean {
                      when (item.itemId) {

                          R.id.menu_copytags -> {
                           // A post without a caption copies an empty tag list.
                           val text = model?.text ?: ""
                            val tags = ArrayList<String>()
                            // Matches '#' followed by letters, combining marks, digits or
                            // underscores, so "Sunset #beach #día_2!" yields "#beach" and
                            // "#día_2", which are copied as "#beach #día_2".
                            val pattern = Pattern.compile("(#[\\p{L}\\p{M}\\p{N}_]+)")
                            val matcher: Matcher = pattern.matcher(text)
                            while (matcher.find()) {
                                matcher.group(1)?.let { tags.add(it) }
                            }
                              tags.joinToString(" ").apply {
                                  // Inside apply, 'this' is the joined tag string, which becomes
                                  // the clip text.
                                  val cm = menu.context?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                  val clip = ClipData.newPlainText("insta-downloader", this)
                                  cm.setPrimaryClip(clip)
                              }
                              Toast.makeText(
                                  menu.context,
                                  menu.context.getString(R.string.copy_clipboard_message),
                                  Toast.LENGTH_LONG
                              ).show()

                          }
                          R.id.menu_copyall -> {

                              // Copies the whole caption as is, without the empty-string default
                              // used for tags.
                              val text = model?.text
                              text.apply {
                                  val cm = menu.context?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                  val clip = ClipData.newPlainText("insta-downloader", this)
                                  cm.setPrimaryClip(clip)
                              }
                              Toast.makeText(
                                  menu.context,
                                  menu.context.getString(R.string.copy_clipboard_message),
                                  Toast.LENGTH_LONG
                              ).show()


                          }
                          R.id.menu_open_insta -> {
                              launchInstagram(model?.username, view.context)
                          }
                          R.id.menu_delete -> {
                              onAction(model,PostAction.DELETE)
                          }
                          R.id.menu_share -> {
                              onAction(model,PostAction.SHARE)
                          }
                          R.id.menu_repost -> {
                              onAction(model,PostAction.REPOST)
                          }
                      }
                      // Every selection, including unknown ids, is reported as handled.
                      return true
                  }

                  /**
                   * Mode changes need no handling here.
                   */
                  override fun onMenuModeChange(menu: MenuBuilder) {
                  }
              }
          }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = ImageLoader.inflate(parent, R.layout.item_download_list, false)
        return ViewHolder(view,onAction) // Return a new ViewHolder
    }
}
