package unnamed;

import com.ixvovio.game.GameMIDletZUMA;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundManager implements PlayerListener {
	private final GameMIDletZUMA midlet;
	public boolean enabled = true;
	private Player[] players;
	private int[] soundIds;
	private int[] soundPriorities;
	private int currentPlayer;
	private boolean resetMediaTime = true;

	public final int[] formatPriorities = { 2, 9, 10 }; //Give a number to each acceptable sound format; lowest first, as createPlayer tries them from the end
	public final String[] mimeTypes = { "audio/midi", "audio/mpeg", "audio/x-wav" };
	public final String[] fileExtensions = { ".mid", ".mp3", ".wav" };

	public SoundManager(GameMIDletZUMA midlet, GameEngine engine) {
		this.midlet = midlet;
		load(StringTable.soundIds, new int[StringTable.soundIds.length]); //All sounds share one priority, so a new sound stops the current one
	}

	//Loads our predefined sound Ids so we can play them later
	public final void load(int[] pSoundIds, int[] pSoundPriorities) {
		if (this.players != null) {
			closePlayers();
		}
		this.soundIds = pSoundIds;
		this.soundPriorities = pSoundPriorities;
		this.players = new Player[pSoundIds.length];
		for (int i = 0; i < pSoundIds.length; i++) {
			this.players[i] = createPlayer(i);
		}
		this.currentPlayer = -1; //No audio is playing yet
	}

	private Player createPlayer(int pSoundId) {
		int id;
		if ((id = this.soundIds[pSoundId]) < 0) { //A negative id means there is no sound
			System.out.println("SoundManager.createPlayer(): soundId " + pSoundId
					+ " doesn't exist");
			return null;
		}
		Player player = null;
		for (int i = this.formatPriorities.length - 1; i >= 0; i--) {
			while (GameScreen.ready) //Wait while the flag is set
					synchronized (this) {
						try {
							wait(100L);
						} catch (Exception e) {
						}
					}
			if (player == null) { //If player does not exist, create one				
				System.out.println("SoundManager.createPlayer(): trying filesystem: " + id
						+ this.fileExtensions[i]);

				String mediaFilename = "/" + id + this.fileExtensions[i];

				InputStream is = null;
				try {
					if ((is = getClass().getResourceAsStream(mediaFilename)) != null) {
						System.out.println("CreateMIDI: File found: " + mediaFilename);
						player = Manager.createPlayer(is, this.mimeTypes[i]);
						player.realize();
						player.addPlayerListener(this);
					}

					if (player != null) {
						return player;
					}
				} catch (Exception e) {
					System.out.println("CreateMIDI: Exception in creating sound" + id);
					System.out.println(e.getMessage());
					e.printStackTrace();
					//A player that failed to realize and its stream are released before the next format
					if (player != null) {
						player.close();
					}
					try {
						if (is != null) {
							is.close();
						}
					} catch (Exception e2) {
					}
					player = null;
				}
			}
		}
		return player;
	}

	private void closePlayers() {
		for (int i = 0; i < this.players.length; i++) {
			try {
				this.players[i].close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		this.currentPlayer = -1;
	}

	public final void play(int pSoundId) {
		if (this.players[pSoundId] == null) { //If sound is empty, do nothing
			return;
		}
		if (this.currentPlayer == pSoundId) { //If sound is already playing, do nothing
			return;
		}
		if (!this.enabled) { //If sound is disabled, do nothing
			return;
		}

		synchronized (this) {
			try {
				if (this.currentPlayer > -1) {
					if (this.soundPriorities[pSoundId] < this.soundPriorities[this.currentPlayer]) { //If the new sound is less important than current
						System.out.println("Sound #" + this.currentPlayer + " priority over #"
								+ pSoundId);
						return;
					}
					this.players[this.currentPlayer].stop(); //Stop current sound
				}
				this.players[pSoundId].prefetch();
				this.players[pSoundId].start(); //Start new sound
				this.currentPlayer = pSoundId; //This is now current sound
			} catch (Exception e) {
				e.printStackTrace();
				this.currentPlayer = -1;
			}
			return;
		}
	}

	public final void playerUpdate(Player pPlayer, String pEvent, Object pData) {
		synchronized (this) {
			if ((pEvent == PlayerListener.STOPPED)
					|| (pEvent == PlayerListener.END_OF_MEDIA)) {
				try {
					if (this.resetMediaTime) { //Resets Player MediaTime
						pPlayer.setMediaTime(0L);
					}
				} catch (MediaException e) {
					e.printStackTrace();
					this.resetMediaTime = false;
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (pEvent == PlayerListener.END_OF_MEDIA) {
					this.currentPlayer = -1; //Sets that there are no more sound playing
				}
			} else if (pEvent == PlayerListener.ERROR) {
				synchronized (this) {
					int i = -1;
					if (((i = this.currentPlayer) == -1) || (pPlayer != this.players[i])) {
						i = -1;
						for (int j = 0; j < this.players.length; j++) {
							if (pPlayer == this.players[j]) {
								i = j;
								break;
							}
						}
					}
					this.currentPlayer = -1;
					if (i > -1) {
						pPlayer.close(); //The failed player is released before it is replaced
						this.players[i] = createPlayer(i);
					}
					notifyAll();
				}
			}
		}
	}

	public final void stopMusic() {
		synchronized (this) {
			if (this.currentPlayer > -1) {
				try {
					this.players[this.currentPlayer].stop();
					this.currentPlayer = -1;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
