package com.brirenex.lguduoanggrek;

final class Audio550467$17 implements TrackInfoListener {
	final Audio550467 this$0;
	final AudioItem audioItem;

	Audio550467$17(Audio550467 activity,
			AudioItem audioItem) {
		this.this$0 = activity;
		this.audioItem = audioItem;
	}

	@Override
	final public void onTrackInfo(TrackInfo trackInfo) {
		this.this$0.removeDialog(3);
		Audio550467.access$5300(this.this$0);
		this.this$0.trackTitle = this.audioItem.title;
		if (trackInfo != null) {
			this.this$0.trackArtist = trackInfo.artist;
			this.this$0.trackAlbum = trackInfo.album;
			this.this$0.trackYear = trackInfo.year;
		} else {
			this.this$0.trackArtist = "";
			this.this$0.trackAlbum = "";
			this.this$0.trackYear = "";
		}
		this.this$0.trackComment = "";
		this.this$0.trackPath = this.audioItem.path;
		Audio550467.access$5100(this.this$0);
		this.this$0.showingTrackInfo = true;
		Audio550467.access$5500(this.this$0);
		this.this$0.showDialog(2);
	}
}
