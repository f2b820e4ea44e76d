import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {

	public static int gameMode;

	public static boolean paused;

	public static int frameCount;

	public static int keyCurrent;

	public static int keyPressed;

	public static int keyReleased;

	public static String statusText;

	public static boolean needsRepaint;

	public static long lastFrameTime;

	public static int scrollX;

	public static int scrollY;

	public static int scrollSpeed;

	public static Actor player;

	public static boolean gameOver;

	public static boolean levelComplete;

	public static int[] levelScores;

	public static int[] itemCounts;

	public static final int[] defaultPositions;

	public static int loopIndex;

	public static int[] ammoCounts2;

	public static int[] healthValues;

	public static int[] energyValues;

	public static int animFrame;

	public static int boardHeight;

	public static int cashEarned;

	public static int holdFrames;

	public static boolean soundEnabled;

	public static boolean canSave;

	public static int bestScore2;

	public static int cursorX2;

	public static int activeSlot;

	public static int[] currentCounts;

	public static int[] ammoMax;

	public static final int[] defaultCounts;

	public static int bonusTime;

	public static int coins2;

	public static Actor selectedActor;

	public static final int[] modeRanges;

	public static Sprite[] sprites;

	public static int hoverIndex;

	public static int rowCursor;

	public static int columnCursor;

	public static int menuIndex;

	public static int bestKills;

	public static int menuOffset;

	public static int menuCount;

	public static int menuTimer;

	public static int[] buttonStates;

	public static int viewX;

	public static int viewY;

	public static int viewWidth;

	public static int viewHeight;

	public static boolean saveEnabled;

	public static final int[][] difficultyTable;

	public static final int[] unlockTimes;

	public static final int[] pageLevels;

	public static int fieldCount;

	public static int fuel;

	public static byte[] dayInfo;

	public static Graphics bufferGraphics;

	public static Graphics screenGraphics;

	public static CanvasEntry[] entries;

	public static int difficulty2;

	public static int activeSlot3;

	public static boolean firstPlay;

	public static boolean isFinished;

	public static byte kind;

	public static byte powerBits;

	public static byte achievementMask;

	public static int[] achievementFlags;

	public static int cursorTargetX;

	public static int currentLevel;

	public static String[][] textTable;

	public static Actor entityHead;

	public static Actor activeSpriteHead;

	public static Actor[] actors2;

	public static int actorCount2;

	public static int[] laneBounds;

	public static Actor altTarget;

	public static Actor fallbackTarget;

	public static String loadedResource;

	public static int resourceCount;

	public static int[] resourceOffsets;

	public static byte[][] compressedTiles;

	public static boolean keepChunks;

	public static byte[][][] chunkCache;

	public static boolean audioReady;

	public static boolean musicPending;

	public static int lastPlatformAlt;

	public static int lastPlatform;

	public static boolean restartPending;

	public static String[] mimeTypes;

	public static Player[] players;

	public static ByteArrayInputStream[] streams;

	public static Player currentPlayer;

	public static int activeSlot2;

	public static byte[][] pageData;

	public static short[][] textOffsets;

	public static String gameTitle;

	public static int[] commandQueue;

	public static int pendingRead;

	public static int pendingCount;

	private static void collectHits(int baseX, int baseY, int baseH) {
		actorCount2 = 0;
		Actor dest;
		for (Actor s = activeSpriteHead; s != null; s = dest.nextActive) {
			dest = s;
			if (dest.type == 11) {
				if (dest.pointHit(baseX, baseY) != 0) {
					actors2[actorCount2++] = dest;
				}
			} else if ((dest.flags & 0x8000) != 0 && (dest.flags & 4) == 0 && dest.active && dest.alive) {
				Sprite sprite = dest.sprite;
				int h = dest.frameIndex;
				if (dest.animIndex >= 0)
					h = sprite.getFrame(dest.animIndex, dest.frameIndex);
				int adjustH;
				if (dest.raised && dest.targetable)
					adjustH = baseH;
				else
					adjustH = (dest.type == 2) ? 1 : 0;
				adjustH <<= 8;
				if (dest.hitTest(h, baseX << 8, baseY << 8, adjustH)) {
					actors2[actorCount2++] = dest;
				}
			}
		}
	}

	private static int getDrawPriority(final Actor actor) {
		if (!actor.raised || !actor.targetable)
			return 1;
		return (actor.isNear(player.posX, player.posY, modeRanges[activeSlot]) ? 2 : 1);
	}

	private static Actor findNearestSprite(final boolean dieCheck, int dir) {
		int lastDistSqrt = -1, lastDistSqrt2 = -1;
		int lastDrawPriority = -1;
		Actor lastS = null;
		int lastDistSqrt3 = -1;
		altTarget = null;
		fallbackTarget = null;
		Actor s = entityHead;
		while (s != null) {
			if (s.active && s.selectable && ((!dieCheck || s.alive) && ((dir == -1) || s.isWithin(laneBounds[dir] - 10, laneBounds[dir + 1] + 10)))) {
				final int distSqrt = distanceSquared(s.centerX, s.centerY, player.posX, player.posY);
				final int drawPriority = getDrawPriority(s);
				// nearest of any type, not going below the best draw priority found so far
				if ((lastDistSqrt3 == -1 || distSqrt < lastDistSqrt3) && (lastDrawPriority == -1 || lastDrawPriority <= drawPriority)) {
					lastS = s;
					lastDistSqrt3 = distSqrt;
					lastDrawPriority = drawPriority;
				}
				if (s.type == 2 && s.targetable && (lastDistSqrt == -1 || distSqrt < lastDistSqrt)) {
					altTarget = s;
					lastDistSqrt = distSqrt;
				}
				if (s.type == 17 && s.targetable && (lastDistSqrt2 == -1 || distSqrt < lastDistSqrt2)) {
					fallbackTarget = s;
					lastDistSqrt2 = distSqrt;
				}
			}
			s = s.next;
		}
		return lastS;
	}

	public static Actor findNearestTarget(final Actor actor) {
		Actor s = null;
		int lastDistSqrt = -1;
		int distSqrt;
		for (Actor t = entityHead; t != null; t = t.next) {
			if (t.type == 2 && t.active && t.state == 8 && t.stats[6] >= actor.stats[6] && ((distSqrt = absolute(t.posX - actor.posX)) < lastDistSqrt || lastDistSqrt == -1)) {
				s = t;
				lastDistSqrt = distSqrt;
			}
		}
		return s;
	}

	private static Actor findSpriteById(final int id) {
		for (Actor actor = entityHead; actor != null; actor = actor.next) {
			if (actor.id == id) {
				return actor;
			}
		}
		return null;
	}

	private static void loadResource(final String resourcePath, final boolean keepChunksInMemory, final long skipSize) {
		if (loadedResource != null && loadedResource.indexOf(resourcePath) != -1) {
			return;
		}
		resetResourceState();
		if (skipSize == 0L) {
			return;
		}
		loadedResource = resourcePath;
		try {
			final int dataIdx = resourceIndexOf(resourcePath);
			if (chunkCache[dataIdx] != null) {
				resourceCount = chunkCache[dataIdx].length;
				return;
			}
			int off;
			final InputStream is = "a".getClass().getResourceAsStream(resourcePath);
			// header: 16-bit little-endian count, then 32-bit little-endian offsets
			resourceCount = is.read() & 0xFF;
			resourceCount += (is.read() & 0xFF) << 8;
			resourceOffsets = new int[resourceCount];
			for (off = 0; off < resourceCount; off++) {
				resourceOffsets[off] = is.read() & 0xFF;
				resourceOffsets[off] += (is.read() & 0xFF) << 8;
				resourceOffsets[off] += (is.read() & 0xFF) << 16;
				resourceOffsets[off] += (is.read() & 0xFF) << 24;
			}
			if (keepChunksInMemory) {
				compressedTiles = new byte[resourceCount][];
				for (int i = 0; i < resourceCount - 1; ++i) {
					int chunkLength;
					final int dif = resourceOffsets[i + 1] - resourceOffsets[i];
					if (dif <= 0) {
						continue;
					}
					compressedTiles[i] = new byte[chunkLength = dif];
					for (int j = 0; j < chunkLength; ++j) {
						compressedTiles[i][j] = (byte)is.read();
					}
				}
			}
			is.close();
			chunkCache[dataIdx] = compressedTiles;
		} catch (final Exception ex) {
		}
	}

	private static void resetResourceState() {
		resourceCount = 0;
		loadedResource = null;
		compressedTiles = null;
		resourceOffsets = null;
	}

	private static byte[] readResourceChunk(final int idx) {
		byte[] vec = null;
		if (idx < 0 || idx >= resourceCount - 1) {
			return null;
		}
		if (compressedTiles != null) {
			vec = compressedTiles[idx];
			if (!keepChunks) {
				compressedTiles[idx] = null;
			}
		} else {
			final int dataIdx = resourceIndexOf(loadedResource);
			vec = chunkCache[dataIdx][idx];
		}
		return vec;
	}

	private static int resourceIndexOf(final String resourcePath) {
		if (resourcePath.compareTo("/su") == 0) {
			return 0;
		}
		if (resourcePath.compareTo("/s0") == 0) {
			return 1;
		}
		if (resourcePath.compareTo("/s1") == 0) {
			return 2;
		}
		if (resourcePath.compareTo("/s2") == 0) {
			return 3;
		}
		if (resourcePath.compareTo("/s3") == 0) {
			return 4;
		}
		if (resourcePath.compareTo("/s4") == 0) {
			return 5;
		}
		if (resourcePath.compareTo("/s5") == 0) {
			return 6;
		}
		if (resourcePath.compareTo("/snd") == 0) {
			return 7;
		}
		if (resourcePath.compareTo("/l") == 0) {
			return 8;
		}
		if (resourcePath.compareTo("/dataIGP") == 0) {
			return 9;
		}
		return -1;
	}

	private static void playIntroSound() {
		try {
			Player mpl;
			mpl = Manager.createPlayer("".getClass().getResourceAsStream("/gltsnd"), "audio/midi");
			if (mpl != null) {
				mpl.prefetch();
				mpl.realize();
				mpl.deallocate();
				mpl.close();
			}
		} catch (Exception ignored) {
		}
	}

	private static void initSound() {
		loadSoundClips();
	}

	private static void loadSoundClips() {
		loadResource("/snd", true, 65535L);
		streams = new ByteArrayInputStream[6];
		players = new Player[6];
		for (int i = 0; i < 6; ++i) {
			try {
				byte[] buffer = readResourceChunk(i);
				if (buffer == null) {
					streams[i] = null;
					players[i] = null;
				} else {
					streams[i] = new ByteArrayInputStream(buffer);
					if (!isNokiaN91() && (!isSpecialDevice() || !isStreamedSound(i))) {
						players[i] = createPlayer(i);
						streams[i] = null;
					}
				}
			} catch (Exception ignored) {
			}
			System.gc();
		}
		resetResourceState();
	}

	private static void preparePlayer(final int index) {
		stopCurrentPlayer();
		if (players[index] == null) {
			players[index] = createPlayer(index);
		}
	}

	private static boolean isPlayerReady() {
		if (currentPlayer != null) {
			try {
				if (currentPlayer.getState() != Player.STARTED) {
					return false;
				}
				return true;
			} catch (Exception ignored) {
			}
		}
		return false;
	}

	public static void queueMusic(final int ID) {
		if (!audioReady || ID < 0) {
			return;
		}
		lastPlatformAlt = ID;
		musicPending = true;
	}

	private static boolean isStreamedSound(final int id) {
		if (id > 0 && id < 6) {
			return true;
		}
		return false;
	}

	private static void queueSound(final int ID) {
		if (!audioReady || ID < 0) {
			return;
		}
		lastPlatform = ID;
		restartPending = true;
	}

	private static Player createPlayer(final int idx) {
		Player newPlayer;

		String type;
		if (idx >= 6) {
			type = mimeTypes[4];
		} else if (idx >= 0) {
			type = mimeTypes[3];
		} else if (idx >= 0) {
			type = mimeTypes[2];
		} else if (idx >= 0) {
			type = mimeTypes[1];
		} else {
			type = mimeTypes[0];
		}
		newPlayer = null;
		if (streams[idx] == null) {
			return null;
		}
		try {
			streams[idx].reset();
			newPlayer = Manager.createPlayer(streams[idx], type);
			newPlayer.realize();
			newPlayer.prefetch();
		} catch (Exception ignored) {
		}
		return newPlayer;
	}

	private static void playQueuedSound() {
		int i;
		i = lastPlatformAlt;
		if (audioReady && i >= 0) {
			stopCurrentPlayer();
			musicPending = false;
			try {
				if (isSpecialDevice() && isStreamedSound(i)) {
					preparePlayer(i);
				}
				if (isSpecialDevice()) {
					activeSlot2 = i;
				}
				if (isNokiaN91()) {
					currentPlayer = createPlayer(i);
				} else {
					currentPlayer = players[i];
				}
				if (currentPlayer == null) {
					return;
				}
				currentPlayer.setMediaTime(0L);
				currentPlayer.start();
			} catch (Exception ignored) {
			}
		}
	}

	private static void stopAllSounds() {
		stopCurrentPlayer();
	}

	private static void stopCurrentPlayer() {
		try {
			if (currentPlayer != null) {
				if (currentPlayer.getState() == Player.STARTED) {
					currentPlayer.stop();
				}
				if ((isNokiaN91()) || (isSpecialDevice() && isStreamedSound(activeSlot2))) {
					if (currentPlayer.getState() == Player.PREFETCHED) {
						currentPlayer.deallocate();
					}
					currentPlayer.close();
				}
				currentPlayer = null;
				if (isSpecialDevice()) {
					if (isStreamedSound(activeSlot2)) {
						players[activeSlot2] = null;
					}
					activeSlot2 = -1;
				}
			}
		} catch (Exception ignored) {
		}
	}

	private static void setTextBlob(final int id, final byte[] chars, final byte[] idArr) {
		pageData[id] = chars;
		if (idArr != null) {
			// explicit table: 16-bit count followed by 16-bit end offsets
			int count = (idArr[0] & 0xFF) | ((idArr[1] & 0xFF) << 8);
			textOffsets[id] = new short[count];
			int offset = 2;
			for (int i = 0; i < count; i++) {
				textOffsets[id][i] = (short)((idArr[offset++] & 0xFF) + ((idArr[offset++] & 0xFF) << 8));
			}
		} else {
			// no table: strings are zero-terminated
			int count = 0;
			for (int i = 0; i < pageData[id].length; ++i) {
				if (pageData[id][i] == 0) {
					count++;
				}
			}
			textOffsets[id] = new short[count];
			count = 0;
			for (int i = 0; i < pageData[id].length; ++i) {
				if (pageData[id][i] == 0) {
					textOffsets[id][count++] = (short)(i + 1);
				}
			}
		}
	}

	private static void clearTextBlob(final int id) {
		textOffsets[id] = null;
		pageData[id] = null;
	}

	private static void trimTextBlob(final int id, final int index) {
		final byte[] res = new byte[textOffsets[id][index]];
		System.arraycopy(pageData[id], 0, res, 0, textOffsets[id][index]);
		pageData[id] = res;
	}

	public static String getText(final int index) {
		return getTextString(0, index);
	}

	public static String getTextString(final int row, final int col) {
		if (col < 0 || col >= textOffsets[row].length) {
			return "";
		}
		final int start = (col == 0 ? 0 : textOffsets[row][col - 1] & 0xFFFF);
		final int len = (textOffsets[row][col] & 0xFFFF) - start - 1;
		return (len == 0) ? "" : new String(pageData[row], start, len);
	}

	private static int collectDelimiterIndexes(final String s, final int i1, final int len, final int ch, final int[] sepArr) {
		int sepCnt = 0;
		for (int i = i1; i < len; ++i) {
			if ((s.charAt(i) & 0xFF) == ch) {
				sepArr[sepCnt++] = i;
			}
		}
		sepArr[sepCnt++] = len;
		return sepCnt;
	}

	private static String formatMessage(final int tabId, final int slot, final int[] keys, final String[] values, final int PREFIX) {
		int lastP = 0, i, sepCnt, numOfKeyAndValue = 0;
		final int[] seps = new int[128];
		final String itemPattern = getTextString(tabId, slot);
		String itemName = new String();
		sepCnt = collectDelimiterIndexes(itemPattern, 0, itemPattern.length(), '%', seps);
		for (i = 0; i < sepCnt - 1; i++) {
			itemName = itemName + itemPattern.substring(lastP, seps[i]);
			int flag = -1;
			String s = null;
			switch (itemPattern.charAt(seps[i] + 1)) {
			case 'd':
				flag = PREFIX;
				s = "" + keys[numOfKeyAndValue++];
				break;
			case 's':
				flag = PREFIX;
				s = "" + values[numOfKeyAndValue++];
				break;
			}
			if (flag != -1) {
				s = "\u0001" + (char)PREFIX + s + "\u0001\0";
			}
			lastP = seps[i];
			if (s != null) {
				itemName += s;
				lastP += 2;
			}
		}
		String cmdStr = itemName + itemPattern.substring(lastP, seps[sepCnt - 1]);
		return cmdStr;
	}

	private static void resetGameState() {
		kind = 1;
		powerBits = 0;
		achievementMask = 0;
		achievementMask = 0;
		for (int i = 0; i < 15; i++) {
			achievementFlags[i] = (i < 2) ? 3 : 1;
		}
		cursorTargetX = 1;
		currentLevel = -1;
		activeSlot3 = 0;
		difficulty2 = 0;
		for (int i = 0; i < 195; i++) {
			dayInfo[i] = 0;
		}
		hoverIndex = 0;
		buttonStates[1] = 131075;
		for (loopIndex = 0; loopIndex < 5; ++loopIndex) {
			currentCounts[loopIndex] = defaultPositions[loopIndex];
			ammoMax[loopIndex] = defaultCounts[loopIndex];
		}
		cashEarned = (0);
		holdFrames = 0;
		coins2 = 0;
		fieldCount = 1;
		fuel = 0;
		for (loopIndex = 0; loopIndex < 5; ++loopIndex) {
			ammoCounts2[loopIndex] = 0;
			healthValues[loopIndex] = 0;
			energyValues[loopIndex] = 0;
		}
		animFrame = 0;
		boardHeight = 0;
		bestScore2 = 0;
		cursorX2 = 0;
		firstPlay = false;
		isFinished = false;
		rowCursor = 0;
		bestKills = 0;
	}

	private static void loadSaveData() {
		try {
			final RecordStore rs;
			DataInputStream dis;
			byte[] record = (rs = RecordStore.openRecordStore(gameTitle, false)).getRecord(1);
			rs.closeRecordStore();
			dis = new DataInputStream(new ByteArrayInputStream(record));
		bestScore2 = dis.readInt();
		cursorX2 = dis.readInt();
		currentLevel = dis.readInt();
		activeSlot3 = currentLevel;
		difficulty2 = currentLevel / 5;
		firstPlay = dis.readBoolean();
		isFinished = dis.readBoolean();
		hoverIndex = dis.readByte();
		fieldCount = dis.readByte();
		fuel = dis.readInt();
		rowCursor = dis.readInt();
		bestKills = dis.readInt();
		for (int i = 0; i < 5; ++i) {
			ammoCounts2[i] = dis.readInt();
			healthValues[i] = dis.readInt();
			energyValues[i] = dis.readInt();
		}
		animFrame = dis.readInt();
		boardHeight = dis.readInt();
		cashEarned = dis.readInt();
		holdFrames = dis.readInt();
		coins2 = dis.readInt();
		kind = dis.readByte();
		powerBits = dis.readByte();
		achievementMask = dis.readByte();
		for (int i = 0; i < 15; ++i) {
			achievementFlags[i] = dis.readInt();
		}
		cursorTargetX = dis.readInt();
		for (int i = 0; i < 195; ++i) {
			dayInfo[i] = dis.readByte();
		}
		} catch (Exception ignored) {
		}
	}

	private static void saveGameData() {
		if (!saveEnabled) {
			return;
		}
		ByteArrayOutputStream bo;
		DataOutputStream dos;
		byte[] rms;
		try {
			bo = (new ByteArrayOutputStream(4096));
			dos = (new DataOutputStream(bo));

		dos.writeInt(bestScore2);
		dos.writeInt(cursorX2);
		dos.writeInt(currentLevel);
		dos.writeBoolean(firstPlay);
		dos.writeBoolean(isFinished);
		dos.writeByte(hoverIndex);
		dos.writeByte(fieldCount);
		dos.writeInt(fuel);
		dos.writeInt(rowCursor);
		dos.writeInt(bestKills);
		for (int i = 0; i < 5; ++i) {
			dos.writeInt(ammoCounts2[i]);
			dos.writeInt(healthValues[i]);
			dos.writeInt(energyValues[i]);
		}
		dos.writeInt(animFrame);
		dos.writeInt(boardHeight);
		dos.writeInt(cashEarned);
		dos.writeInt(holdFrames);
		dos.writeInt(coins2);
		dos.writeByte(kind);
		dos.writeByte(powerBits);
		dos.writeByte(achievementMask);
		for (int i = 0; i < 15; ++i) {
			dos.writeInt(achievementFlags[i]);
		}
		dos.writeInt(cursorTargetX);
		for (int i = 0; i < 195; ++i) {
			dos.writeByte(dayInfo[i]);
		}
			rms = bo.toByteArray();
			final RecordStore rs;
			if ((rs = RecordStore.openRecordStore(gameTitle, true)).getNumRecords() == 0) {
				rs.addRecord(rms, 0, rms.length);
			} else {
				rs.setRecord(1, rms, 0, rms.length);
			}
			rs.closeRecordStore();
		} catch (Exception ignored) {
		}
	}

	private static void computeUnlocks() {
		pendingRead = pendingCount = 0;
		if (!canSave) {
			return;
		}
		final int score = coins2 + bonusTime;
		for (int i = 0; i < 3; i++) {
			if (score >= difficultyTable[i * 5][15] * 1000 && (kind & 1 << i) == 0) {
				kind |= 1 << i;
				commandQueue[pendingCount++] = 0x000 | i;
			}
		}
		for (int i = 0; i < 15; i++) {
			if (score >= difficultyTable[i][15] * 1000 && achievementFlags[i] == 1) {
				achievementFlags[i] = 3;
				commandQueue[pendingCount++] = 0x400 | i;
			}
		}
		for (int i = 0; i < 5; i++) {
			if (score >= unlockTimes[i] * 1000 && (cursorTargetX & 1 << i) == 0) {
				cursorTargetX |= 1 << i;
				commandQueue[pendingCount++] = 0x800 | i;
			}
		}
		for (int i = 0; i < 2; i++) {
			if (score >= pageLevels[i] && (powerBits & 1 << i) == 0) {
				powerBits |= 1 << i;
				commandQueue[pendingCount++] = 0xC00 | i;
			}
		}
	}

	private static boolean hasPendingUnlock() {
		return pendingRead < pendingCount;
	}

	private static int countCompletedStages() {
		int count = 0;
		for (int i = 0; i < 15; i++) {
			if (achievementFlags[i] == 2) {
				count++;
			}
		}
		return count * 100 / 15;
	}

	private static void setClipRegion(final Graphics graphics, final int x, final int y, final int w, final int h) {
		if (graphics == screenGraphics) {
			graphics.setClip(0, 0, 192, 208);
		} else {
			graphics.setClip(0, 0, 176, 208);
		}
		graphics.clipRect(x, y, w, h);
	}
}
