/*
 * Toggles the details panel of one S/MIME part when that part is tapped. The S/MIME view remembers
 * the selected part's id: tapping another part shows its multipart details and selects it, while
 * tapping the selected part hides the details and resets the id to 0. The parts container is
 * refreshed in both cases. If the fragment has left its activity, the tap is only logged.
 */
package pl.meldetro.contrib.k9.view;

import android.view.View;

import com.melletix.k9.MLog;

import pl.meldetro.contrib.securemail.util.FragmentRemovedFromActivityException;

class PartClickListener implements View.OnClickListener {
	final SignedPartHandler handler;
	final SmimeMessagePartView partView;
	final SignedMultipartView multipartView;

	PartClickListener(SignedPartHandler handler, SmimeMessagePartView partView, SignedMultipartView multipartView) 
	{
		this.handler = handler;
		this.partView = partView;
		this.multipartView = multipartView;
	}

	@Override
	public void onClick(View view) {
		try {
			if (handler.loader.owner.smimeMessageView.getSelectedPartId() != partView.getId())
			{
				handler.loader.owner.smimeMessageView.showPartDetails(handler.loader.owner.getHostActivity(), multipartView);
				handler.loader.owner.smimeMessageView.setSelectedPartId(partView.getId());
			}
			else
			{
				handler.loader.owner.smimeMessageView.hidePartDetails(handler.loader.owner.getHostActivity());
				handler.loader.owner.smimeMessageView.setSelectedPartId(0);
			}

			handler.loader.owner.updatePartsContainer(handler.loader.owner.smimeMessageView.getPartsLayout());
		}
		catch (FragmentRemovedFromActivityException e) {
			MLog.warn(MLog.getTag(handler.loader.owner), "Exception: " + e.getMessage(), e);
		}
	}
}
