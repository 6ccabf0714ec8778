package com.brirenex.lguduoanggrek;

final class Audioplayer_1600045704_b16713635f$18
	implements Runnable
{

	Audioplayer_1600045704_b16713635f$18(Audioplayer_1600045704_b16713635f audioplayer_1600045704_b16713635f, AudioItem audiofile)
	{
		this$0 = audioplayer_1600045704_b16713635f;
		val$a = audiofile;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog( 3 );
		Audioplayer_1600045704_b16713635f.access$5300( this$0 );
		Audioplayer_1600045704_b16713635f.access$5500( this$0 );
		this$0.trackInfoTitle = val$a.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoComment = "";
		this$0.trackInfoPath = val$a.path;
		Audioplayer_1600045704_b16713635f.access$5100( this$0 );
		this$0.trackInfoLoaded = true;
		this$0.showDialog( 2 );
	}

	final AudioItem val$a;
	final Audioplayer_1600045704_b16713635f this$0;
}
