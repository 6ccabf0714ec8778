/*
 * Relays one item's load outcome to the player: a loaded result goes to showTrackInfo together
 * with that item, and error codes -3 or -1 store their path in errorAudioPath, while other codes
 * are dropped.
 */
package com.brirenex.lguduoanggrek;

final class Audioplayer_1600045704_b16713635f_TrackDownloadListener
	implements AudioLoader.AudioLoadListener
{

	Audioplayer_1600045704_b16713635f_TrackDownloadListener(Audioplayer_1600045704_b16713635f outer, AudioItem audiofile)
	{
		super();
		this.outer = outer;
		item = audiofile;
	}

	@Override
	public final void onAudioLoaded(AudioResult ar)
	{
		outer.showTrackInfo( item, ar );
	}

	@Override
	public final void onError( final String path, final int code )
	{
		// Only these error codes keep the path.
		if( code == -3 || code == -1 )
		{
			outer.errorAudioPath = path;
		}
	}

	
	final AudioItem item;
	final Audioplayer_1600045704_b16713635f outer;


}
