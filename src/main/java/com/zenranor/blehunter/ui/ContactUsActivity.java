/*
 * Builds a contact screen. onCreate first fills the contacts list with four title and value rows,
 * then wires a RecyclerView whose adapter reads that same list. The adapter is wrapped in a
 * HeaderFooterAdapter so that a header, showing Markdown from a language-specific asset, sits
 * above the rows. Tapping a row passes its title and value to PermissionUtils.showContactOptions,
 * and long presses are left unconsumed.
 */
package com.zenranor.blehunter.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.tracker.core.ui.widget.recycler.BaseRecyclerAdapter;
import app.shared.core.ui.adapter.recycler.SimpleRecyclerAdapter;
import com.zenranor.blehunter.ui.adapter.recycler.base.RecyclerViewHolder;
import app.tracker.core.ui.widget.recycler.wrapper.HeaderFooterAdapter;
import app.common.base.ui.decoration.DividerItemDecoration;
import app.shared.core.util.PermissionUtils;
import com.zzhoujay.richtext.RichText;

import java.util.ArrayList;

public class ContactUsActivity
  extends BaseActivity
{
  /**
   * Shared by loadContacts, which fills it, the adapter, which renders it, and the click listener,
   * which reads rows from it by position.
   */
  public ArrayList<ContactItem> contacts = new ArrayList<>();
  
  @Override
  public void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);
    setContentView(2131492932);
    setToolbarTitle(2131820584);
    // loadContacts runs before setupRecyclerView so the rows are already in the list when the
    // adapter is built on it.
    loadContacts();
    setupRecyclerView();
  }
  
  public final void setupRecyclerView()
  {
    RecyclerView recyclerView = (RecyclerView)findViewById(2131296967);
    recyclerView.setLayoutManager(new LinearLayoutManager(this));
    recyclerView.addItemDecoration(new DividerItemDecoration(this));
    // convert puts each ContactItem's title and value into two text views of the row layout.
    SimpleRecyclerAdapter<ContactItem> adapter = new SimpleRecyclerAdapter<ContactItem>(this, 2131493051, this.contacts)
    {
      @Override
      public void convert(RecyclerViewHolder holder, ContactUsActivity.ContactItem item, int position)
      {
        holder.setText(2131297369, item.title);
        holder.setText(2131297164, item.value);
      }
    };
    adapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener()
    {
      @Override
      public void onItemClick(View view, RecyclerView.ViewHolder holder, int position)
      {
        // The bounds check drops positions that do not match a row, such as -1 or an index at or
        // past contacts.size().
        if (contacts != null) {
          if ((position >= 0) && (position < contacts.size()))
          {
            ContactUsActivity.ContactItem item = (ContactUsActivity.ContactItem)contacts.get(position);
            if (item != null) {
              PermissionUtils.showContactOptions(ContactUsActivity.this, item.title, item.value);
            }
          }
        }
      }
      
      @Override
      public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position)
      {
        // Returning false leaves the long press unconsumed.
        return false;
      }
    });
    // The header takes the top slot, while the inner adapter keeps binding only the contact rows.
    HeaderFooterAdapter headerAdapter = new HeaderFooterAdapter<>(adapter);
    View header = View.inflate(this, 2131493159, null);
    // Only a FrameLayout root gets match-parent width (-1) and wrap-content height (-2) and the
    // Markdown text; otherwise the header is still added, just as inflated.
    if ((header instanceof FrameLayout))
    {
      ((FrameLayout)header).setLayoutParams(new FrameLayout.LayoutParams(-1, -2));
      // The asset name is chosen by PermissionUtils.isChinese, picking the CN or EN Markdown file.
      String content = PermissionUtils.readAsset(this, PermissionUtils.isChinese(this) ? "aboutUsCN.md" : "aboutUsEN.md");
      TextView aboutView = (TextView)header.findViewById(2131297116);
      // Empty or missing content, or a missing text view, skips rendering and leaves the header as
      // inflated.
      if ((!TextUtils.isEmpty(content)) && (aboutView != null)) {
        RichText.fromMarkdown(content).singleLoad(false).clickable(true).into(aboutView);
      }
    }
    headerAdapter.addHeaderView(header);
    recyclerView.setAdapter(headerAdapter);
  }
  
  /**
   * Appends four rows in a fixed order, and each call appends again, so a second call would
   * duplicate them. Titles come from string resources except WhatsApp, which is a literal.
   */
  public final void loadContacts()
  {
    ContactItem item = new ContactItem();
    item.title = getString(2131821050);
    item.value = "400-000-0000";
    contacts.add(item);
    ContactItem emailItem = new ContactItem();
    emailItem.title = getString(2131821049);
    emailItem.value = "support@service.example";
    contacts.add(emailItem);
    ContactItem mobileItem = new ContactItem();
    mobileItem.title = getString(2131821088);
    mobileItem.value = "13000000000";
    contacts.add(mobileItem);
    ContactItem whatsAppItem = new ContactItem();
    whatsAppItem.title = "WhatsApp";
    whatsAppItem.value = "+8613000000001";
    contacts.add(whatsAppItem);
  }
  
  /**
   * A non-static inner class with two public fields, used as a plain row holder.
   */
  public class ContactItem
  {
    public String title;
    public String value;
  }
}
