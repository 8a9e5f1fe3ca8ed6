/*
 * Shows server-supplied blocks from a profile's inbox as confirmation dialogs. Each show method
 * scans inbox.blocks for one flag, shows a dialog for every matching block and reports whether any
 * matched. Every dialog carries the same tag, so onBlockDialogDismissed can recognize it and open
 * the store.
 */
package com.cylara.mobiaudit.notices;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.RateUsManager;
import com.cylara.mobiaudit.common.ConfirmDialogFragment;
import com.cylara.mobiaudit.dao.Block;
import com.cylara.mobiaudit.dao.Inbox;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.InboxManager;
import com.cylara.mobiaudit.model.ProfileManager;

import java.util.ArrayList;

public class BlockNotices {

	private static void showBlockDialog(FragmentActivity activity, Profile profile, Inbox inbox, Block block) {
		// Fills placeholders: "%username%" becomes the inbox login and "%url%" the profile's short
		// URL.
		String dialogMessageText = block.message.replace("%username%", inbox.inboxDetails.login)
			.replace("%url%", profile.getUrlShort());
		// With no update button, a null OK label is passed.
		String dialogOKButtonText = block.updateButton ? block.updateButtonText : null;
		final ConfirmDialogFragment dialog = ConfirmDialogFragment.newInstance(block.title, dialogMessageText,
				block.dismissButtonText, dialogOKButtonText);
		// show the dialog, on the UI thread: the sync calls this from its background thread
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The tag must match the one checked in onBlockDialogDismissed.
				dialog.show(activity.getSupportFragmentManager(), "DIALOG_BLOCK_MESSAGE");
			}
		});
	}

	public static void onBlockDialogDismissed(MobiAudit activity, ConfirmDialogFragment dialog) {
		if ( dialog.getTag().equals( "DIALOG_BLOCK_MESSAGE" ) ) {
		  RateUsManager.openStore(activity);
		}
	}

	public static boolean showPreventAddBlocks(Fragment fragment, Profile profile, Inbox inbox) {
		boolean blockFound = false;
		// Every matching block shows its own dialog, so two matches show two dialogs.
		for (Block block: inbox.blocks) {
			if (block.preventProfileAdd) {
				blockFound = true;
				showBlockDialog(fragment.getActivity(), profile, inbox, block);
			}
		}
		return blockFound;
	}
	
	public static boolean showWebAppBlocks(FragmentActivity activity, Profile profile) {
    Inbox inbox = InboxManager.getInstance().getInbox(profile.getId());
		// A profile with no inbox has no blocks, so nothing is shown.
		if (inbox == null) {
			return false;
		}
		boolean blockFound = false;
		for (Block block: inbox.blocks) {
			if (block.blockWebApps) {
				blockFound = true;
				showBlockDialog(activity, profile, inbox, block);
			}
		}
		return blockFound;
	}
	
	public static boolean showSurveyBlocks(FragmentActivity activity, Profile profile, Inbox inbox) {
		boolean blockFound = false;
		for (Block block: inbox.blocks) {
			if (block.blockSurveyOpen) {
				blockFound = true;
				showBlockDialog(activity, profile, inbox, block);
			}
		}
		return blockFound;
	}

  /**
   * Returns true only when each active profile that has an inbox has an opportunity block. For
   * example, with two profiles where only one is blocked, the result is false. Profiles without an
   * inbox are skipped, so if none has one, the result is true. An empty profile list gives false.
   */
  public static boolean showOpportunityBlocks(MobiAudit activity) {
    ArrayList<Profile> allActiveProfiles = ProfileManager.getInstance().getActiveProfiles();
    InboxManager inboxManager = InboxManager.getInstance();
    if (allActiveProfiles.size() == 0 ) {
      return false;
    }
    boolean blocked = true;
    for (Profile profile : allActiveProfiles) {
      Inbox inbox = inboxManager.getInbox(profile.getId());
      if ( inbox == null ) {
        continue;
      }
      boolean profileIsBlocked = false;
      for (Block block: inbox.blocks) {
        if (block.blockOpportunities) {
          showBlockDialog(activity, profile, inbox, block);
          profileIsBlocked = true;
        }
      }
      if ( !profileIsBlocked ) {
        blocked = false;
      }
    }
    return blocked;
  }

  /**
   * Checks for a block without showing any dialog.
   */
  public static boolean hasOpportunityBlock(Profile profile) {
    Inbox inbox = InboxManager.getInstance().getInbox(profile.getId());
    if (inbox != null) {
      for (Block block: inbox.blocks) {
        if (block.blockOpportunities) {
          return true;
        }
      }
    }
    return false;
  }

	/**
	 * Unlike showWebAppBlocks, this expects the caller to pass a non-null inbox.
	 */
	public static boolean showSyncBlocks(FragmentActivity activity, Profile profile, Inbox inbox) {
		boolean blockFound = false;
		for (Block block: inbox.blocks) {
			if (block.showOnSync) {
				blockFound = true;
				showBlockDialog(activity, profile, inbox, block);
			}
		}
		return blockFound;
	}
}
