package com.brirenex.lguduoanggrek;

final class Audioplayer_1600045704_b16713635f_ShowTrackRunnable
	implements Runnable
{

	Audioplayer_1600045704_b16713635f_ShowTrackRunnable(Audioplayer_1600045704_b16713635f audioplayer_1600045704_b16713635f, AudioItem audiofile)
	{
		this$0 = audioplayer_1600045704_b16713635f;
		val$a = audiofile;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog( 3 );
		this$0.pendingTask = null;
		this$0.pendingItem = null;
		this$0.trackInfoTitle = val$a.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog( 2 );
	}

	final AudioItem val$a;
	final Audioplayer_1600045704_b16713635f this$0;
}
