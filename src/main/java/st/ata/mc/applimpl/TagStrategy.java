/*
 * Base for strategies that tag a stored document from a mail item, and holds shared helpers that
 * turn marks and containers into tag strings. Subclasses implement applyTags. The helpers add to a
 * caller-supplied Set, so duplicates collapse. getRemoveMarksSet returns a new set with the
 * unread, sent, draft and flagged mark tags.
 */
package st.ata.mc.applimpl;

import java.util.HashSet;
import java.util.Set;

import st.ata.mc.exim.ItemContainer;
import st.ata.mc.filter.Filter;
import st.ata.mc.repository.DocPlusPlus;

public abstract class TagStrategy {
  public abstract void applyTags(WPMailItem item, DocPlusPlus document, Filter filter);

  /**
   * A new set is built on each call, so callers may change it. The spam and priority tags that
   * addMarks can produce are not in it.
   */
  protected Set getRemoveMarksSet() {
    Set result = new HashSet();
    result.add("$status_unread");
    result.add("sent");
    result.add("draft");
    result.add("$M_flagged");
    return result;
  }

  /**
   * Known mark names map to tags; "queued" and any unknown name add nothing. For example,
   * {"unread", "queued", "spam"} adds $status_unread and $M_spam.
   */
  protected void addMarks(Set result, String marks[]) {
    for (int i = 0; i < marks.length; i++) {
      String mark = marks[i];
      if (mark.equals("unread")) {
        result.add("$status_unread");
      }
      else if (mark.equals("sent")) {
        result.add("sent");
      }
      else if (mark.equals("queued")) {
        //ignore
      }
      else if (mark.equals("draft")) {
        result.add("draft");
      }
      else if (mark.equals("spam")) {
        result.add("$M_spam");
      }
      else if (mark.equals("priority_high")) {
        result.add("$priority_high");
      }
      else if (mark.equals("priority_low")) {
        result.add("$priority_low");
      }
      else if (mark.equals("flagged")) {
        result.add("$M_flagged");
      }
    }
  }

  /**
   * commontype values 1 to 6 map to fixed folder tags; any other value uses "$F_" plus the folder
   * name. For example, commontype 3 gives $F_Sent, and a folder named Work with another commontype
   * gives $F_Work.
   */
  protected void addFolders(Set result, ItemContainer folders[]) {
    for(int i
      =0;i<folders.length;i++){
      ItemContainer folder = folders[i];
      if (folder.commontype == 1) {
        result.add("$F_Inbox");
      }
      else if (folder.commontype == 2) {
        result.add("$F_Outbox");
      }
      else if (folder.commontype == 3) {
        result.add("$F_Sent");
      }
      else if (folder.commontype == 4) {
        result.add("$F_Deleted");
      }
      else if (folder.commontype == 5) {
        result.add("$F_Spam");
      }
      else if (folder.commontype == 6) {
        result.add("$F_Drafts");
      }
      else {
        result.add("$F_" + folder.name);
      }
    }
  }

  /**
   * Container types 1, 2 and 3 get the prefixes $F_, $C_ and $A_; any other type gets an empty
   * prefix, so the bare local name becomes the tag.
   */
  private static String getPrefix(ItemContainer ic) {
    switch(ic.type) {
      case 1:
        return "$F_";
      case 2:
        return "$C_";
      case 3:
        return "$A_";
      default:
        return "";
    }
  }

  /**
   * Each container of the item adds its type prefix plus the item's local name for that container.
   * For example, type 2 with local name x adds $C_x.
   */
  protected void addFolders(Set result, WPMailItem item) {
    ItemContainer conainers[] = item.getContainers();
    for(int i
      =0;i<conainers.length;i++){
      ItemContainer container = conainers[i];
      String prefix=getPrefix(container);
      String localName=item.getLocalName(container);
      result.add(prefix + localName);
    }
  }
}
