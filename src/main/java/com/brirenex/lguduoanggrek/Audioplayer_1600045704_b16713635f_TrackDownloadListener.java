package com.brirenex.lguduoanggrek;

final class Audioplayer_1600045704_b16713635f_TrackDownloadListener
	implements AudioLoader.AudioLoadListener
{

	/**
	 * Captures the outer activity and the item being loaded for the callbacks below.
	 */
	Audioplayer_1600045704_b16713635f_TrackDownloadListener(Audioplayer_1600045704_b16713635f this$0, AudioItem audiofile)
	{
		super();
		this.this$0 = this$0;
		val$a = audiofile;
	}

	@Override
	public final void onAudioLoaded(AudioResult ar)
	{
		this$0.showTrackInfo( val$a, ar );
	}

	@Override
	public final void onError( final String path, final int code )
	{
		// Only these error codes keep the path.
		if( code == -3 || code == -1 )
		{
			this$0.errorAudioPath = path;
		}
	}

	
	final AudioItem val$a;
	final Audioplayer_1600045704_b16713635f this$0;


}
