package com.brirenex.lguduoanggrek;

final class Audio550467_TrackInfoCallback implements TrackInfoListener {
	final Audio550467 this$0;
	final AudioItem audioItem;

	Audio550467_TrackInfoCallback(Audio550467 activity,
			AudioItem audioItem) {
		this.this$0 = activity;
		this.audioItem = audioItem;
	}

	@Override
	final public void onTrackInfo(TrackInfo trackInfo) {
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTask = null;
		this.this$0.pendingTrackItem = null;
		this.this$0.trackInfoTitle = this.audioItem.title;
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.audioItem.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
