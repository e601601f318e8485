import javax.microedition.lcdui.Graphics;

/**
 * One race: update sets it up, and isRaceOver runs the race state machine once per frame.
 */
public final class GameLevel extends GameScreen {
	public static int lossStreak;

	/**
	 * Builds the racer list, the result arrays and the world for the current track, cup and mode.
	 */
	public final void update() {
		Kart.maxPlayers = 10;
        Kart.totalCoins = 5;
                
        //Preparing the main layout:
        super.state = 1;
        // With three entries per track, track 1 with lapCounter 2 gives layout 5; modes 2 and 3
        // replace this with fixed layouts.
        super.difficulty = GameScreen.trackIndex * 3 + GameScreen.lapCounter;
        super.totalLaps  = super.maxPlayers;

        super.paused = musicOn;
        //Special stages:
        if( super.mode == 3 ) super.difficulty = 13;
        if( super.mode == 2 ){
        	super.difficulty = 12;
        	super.totalLaps = 3;
        }
        //SOLO Stages:
        if( super.mode != 0 ) GameLevel.playerCount = 1;//Solo-game

        // Row 0 holds each racer's character and row 1 holds the value paired with it; slot 0 is
        // always the player.
        super.spriteIndex = new int[2][LevelData.spawnGroups[ super.difficulty ][0].length];
        super.racerCount = this.spriteIndex[0].length;

        // In mode 4 the finish limit is the number of opponents.
        if( mode == 4 ) totalLaps = racerCount - 1;
        //Add player:
        super.spriteIndex[0][0] = charIndex;
        super.spriteIndex[1][0] = frameCount;
        // n walks the layout while i fills the slots, and the layout entry that equals the
        // player's character is skipped. The layout therefore needs one more entry than there are
        // AI slots whenever it contains the player's character.
        for (int i = 1, n=0; i < this.racerCount; i++,n++) {
            if (LevelData.spawnGroups[ super.difficulty ][0][n] == charIndex){ n++;}
            super.spriteIndex[0][i] = LevelData.spawnGroups[ super.difficulty ][0][n];
            super.spriteIndex[1][i] = LevelData.spawnGroups[ super.difficulty ][1][n];
        }
        //Random
        for (int i = 1; i < super.racerCount; i++) {
        	// A value of 10 means a random character, redrawn until it differs from every other
        	// slot. This only ends while a free character in 0..9 remains.
        	if( super.spriteIndex[0][i] == 10 ){
        		boolean w;
        		do {
        			w = false;
	        		super.spriteIndex[0][i] = random.nextInt(10);
	        		for (int k = 0; k < super.spriteIndex[0].length; k++) {
	        			if (super.spriteIndex[0][i] == super.spriteIndex[0][k] && i != k) {
	        				w = true;
						}
					}
    			} while (w);
        		
        	}
        	// A value of 3 in row 1 is replaced by a random value from 0 to 2.
        	if( super.spriteIndex[1][i] == 3 ) super.spriteIndex[1][i] = random.nextInt(3);
        }
        
        super.rowCount = 0;
        super.finishedFlags = new boolean[ super.racerCount ];
        super.rankOrder   = new int[ super.racerCount ];
        super.names       = new String[ super.racerCount ];
        
        loadImages();
        
        //Let's shape up the track!
        world = new Board();
        world.trackData = this.spriteIndex;
        
        //World:
        super.totalTime = 0;
        super.raceTime = 0;
        super.lapStartTime = 0;
        // There is one split time per lap, indexed by lapNumber - 1.
        super.lapTimes = new long[totalLaps];
        super.timeText = Format.formatTime( super.raceTime );
        super.labelText = super.timeText;
        super.lapNumber = 1;
        super.countdownTwoPlayed = false;
        super.startSoundPlayed = false;
        super.flagVisible = false;
    }
	
	/**
	 * Advances the race by one frame and returns true once the level should be left. n is the
	 * frame's time factor passed to world.step.
	 */
	public final boolean isRaceOver(final float n) {
        boolean b = false;
        if (state == 0) {
            b = true;
        }
        if (state == 1) {
            state   = 2;
            world.introActive = true;
            // totalTime stamps when the current state began and is used for the 2000 ms input
            // delays below.
            totalTime = Clock.lastFrameTime;
        }
        //Race ended:
        if (state == 7) {
            raceTime = Clock.lastFrameTime - startTime;
            timeText = Format.formatTime(raceTime);
            handleInput();
            queueReadyEntries();
            // Input is ignored for 2 s after the race ends, so a held key does not skip the
            // screen.
            if (controls.isPressed(999) && Clock.lastFrameTime - totalTime > 2000L) {
            	if( flagVisible ) controls.saveProgress();
            	// Results are shown when readyFlag is set, or when the race did not time out and
            	// the mode is neither 3 nor 4.
            	if (readyFlag || (!countdownTwoPlayed && mode != 4 && mode != 3)) {
                    state = 8;
                    totalTime = Clock.lastFrameTime;
                }
            	else {//Finish:
            		state = 0;
            		b = true;
            	}        	
			}
        }
        //Results:
        if (state == 8) {
            raceTime = Clock.lastFrameTime - startTime;
            timeText = Format.formatTime(raceTime);
            handleInput();
            queueReadyEntries();
            if (controls.isPressed(999) && Clock.lastFrameTime - totalTime > 2000L) {
                if (messageCount != 0) {
                    state = 9;
                    totalTime = Clock.lastFrameTime;
                } else if( startSoundPlayed ){
                	state = 12;
                } else {
                	// lossStreak is static, so it carries across races. It counts only mode 0
                	// races with readyFlag set, and its third count triggers state 11 and resets
                	// it.
                	if( readyFlag && mode == 0 ) lossStreak++;
                	if (lossStreak == 3) {
                		state = 11;
                		lossStreak = 0;
                	} else if (mode != 2) {
                        state = 0;
                        b = true;
                    } else if( showFinish ){
                    	state = 10;
                    } else {
                        state = 0;
                        b = true;
                    }
                }
            }
        }
        if (state == 9) {
            raceTime = Clock.lastFrameTime - startTime;
            timeText = Format.formatTime(raceTime);
            handleInput();
            queueReadyEntries();
            if (controls.isPressed(999) && Clock.lastFrameTime - totalTime > 2000L) {
            	if( startSoundPlayed ){
                	state = 12;
                }
            	else{
            		state = 0;
            		b = true;
            	}
            }
        }
        if( state == 10 ){
        	controls.hideMessage();
        	state = 0;
        }
        if( state == 11 ){
        	controls.showText( StringTable.getString( StringTable.controlIndices[ trackIndex ] ));
        	state = 0;
        }
        if( state == 12 ){
        	controls.showText( StringTable.getString(199));
        	state = 0;
        }
        //Start signal (karts are waiting):
        if (state == 2) {
            SoundManager.setMusicVolume(4);
            if (controls.isPressed(999)) {
                world.introActive = false;
            }
            if (!world.introActive) {
                Kart.enableItemLogic();
                totalTime = Clock.lastFrameTime;
                startTime = totalTime;
                state     = 5;
            }
        }
        
       //Countdown:
        if (state == 5) {
        	// d is the time left in the 3 s countdown. For example, 400 ms after the start it is
        	// 2600.
        	long d = totalTime + 3000L - Clock.lastFrameTime;
        	//Anti-turbo:
        	if( d < 1000L && controls.isHeld(1) ) world.karts[0].startSpinOut(60f,true);
        		
            if (d < 0L) {
            	// A player already stunned at the green light gets a further shorter spin of 20.
            	if( world.karts[0].stunned ) world.karts[0].startSpinOut(20f,true);
                state     = 6;
                world.karts[0].setThrottleForward();
                startTime = Clock.lastFrameTime;
                if( mode == 3 ) for (int i = 1; i < world.karts.length; i++)  world.karts[i].respawn();
                else for (int i = 1; i < world.actors.length; ++i) world.actors[i].think();
            }
        }
        
        //Racing:
        if (state == 6) {
            raceTime = Clock.lastFrameTime - startTime;
            timeText = Format.formatTime(raceTime);
            labelText = timeText;
            // Holding key 1 in the first 333 ms gives a start boost. Integer division makes
            // raceTime/1000 zero here, so the argument is always 60.
            if (controls.isHeld(1) && raceTime < 333L && !world.karts[0].stunned) {
                world.karts[0].startBoost((1L - raceTime/1000L)*60f);
            }
            // Laps are derived from checkpoints passed. With 8 checkpoints, a totalLaps of 17
            // means lap 2.
            if ((world.karts[0].totalLaps/world.track.trackPoints.length) > lapNumber) {
                lapTimes[lapNumber - 1] = raceTime - lapStartTime;
                // The first lap always sets lastSplit, so older values never compare against it.
                if ((lapTimes[lapNumber - 1] < lastSplit) || lapNumber == 1) {
                    lastSplit = lapTimes[lapNumber -1];
                    bestLapIndex = lapNumber;
                }
                lapStartTime = raceTime;
                lapNumber = (world.karts[0].totalLaps/world.track.trackPoints.length);
            }
            
            //Are we done?
            boolean donePlayer = false;
            // The race is capped just under 10 minutes, and countdownTwoPlayed marks it as timed
            // out.
            if( raceTime > 599999L ){
            	donePlayer = true;
            	countdownTwoPlayed = true;
            } else {
            	if( mode == 4 ){
            	int retire = 0, aiIndex = 0, prevPos = 0;
            	// A placement of 0 or below is treated as first place.
            	int pos = ( world.karts[0].placement > 0 ) ? world.karts[0].placement : 1;
            	for (int i = 1; i < world.karts.length; ++i) {
                    if( !world.karts[i].isActive()) {
                        // retire counts active AI karts placed ahead of the player, and prevPos
                        // counts those tied with the player. When exactly one is ahead, aiIndex
                        // identifies it.
                        if( world.karts[i].placement < pos ) { retire++; aiIndex = i; }
                        if( world.karts[i].placement == pos )  prevPos++;
                    }
                }
            	if( retire == 0 && prevPos == 0 ){
            		donePlayer = true;
            		//Record finishers:
            		rankOrder[rowCount] = 0;
            		names[rowCount] = timeText;
            		rowCount++;
            		// With only two racers left, every unfinished AI is recorded after the player.
            		if( racerCount == 2 ){
            			for (int i = 1; i < world.karts.length; ++i) {
            				if( !finishedFlags[i] ){
            					rankOrder[rowCount] = i;
                        		names[rowCount] = timeText;
                        		rowCount++;
            				}
						}
            		}
            	} else if( retire == 1 ){
            		world.karts[aiIndex].activate();
                    world.actors[aiIndex].halt();
            		
            		finishedFlags[aiIndex] = true;
            		rankOrder[rowCount] = aiIndex;
            		names[rowCount] = timeText;
            		rowCount++;
            		// Each retirement lowers racerCount. When one racer remains, the player is
            		// recorded as last.
            		racerCount--;
            		if( racerCount == 1 ){
            			donePlayer = true;
            			rankOrder[rowCount] = 0;
                		names[rowCount] = timeText;
                		rowCount++;
            		}
            	}        	
            	}
            	if( !donePlayer ){
            		donePlayer = ( mode == 3 && world.karts[0].finished ) || world.karts[0].placement > totalLaps;
            	}
            }
            
            
            if (donePlayer) {
                world.actors[0].resume();
                totalTime = Clock.lastFrameTime;
                bestTime  = Clock.lastFrameTime - startTime;
                final GameLevel level = this;
                level.playerPlace = this.getPlace();
                if( level.playerPlace == 1 ) level.ended = true;
                else level.ended = false;
                if( level.countdownTwoPlayed ){
                    level.labelText = Format.formatTime( 599999L );
                    level.readyFlag = false;
                } else if( ( mode == 0 || mode == 5) && level.playerPlace <= ( level.world.karts.length + 1 ) >> 1 ){
                    SoundManager.setMusicVolume(23);
                    level.readyFlag = true;
                } else if( mode == 4 && level.playerPlace == 1 ){
                	SoundManager.setMusicVolume(23);
                    level.readyFlag = true;
                } else if( mode == 3 && world.karts[0].placement > totalLaps ){
                	SoundManager.setMusicVolume(23);
                    level.readyFlag = true;
                } else if( mode == 2 ){
                	SoundManager.setMusicVolume(23);
                    level.readyFlag = true;
                } else {
                    SoundManager.setMusicVolume(2);
                    level.readyFlag = false;
                }
                //Record stats:
                controls.profile.sessionFlags[0] = readyFlag;
                level.messageCount  = 0;
                if( level.readyFlag && mode == 0 ){
                	// messages[0] is the header. Unlocks use pre-increment, so they fill from
                	// index 1, and messageCount equals the number of unlock lines.
                	level.messages[0] = StringTable.getString(238);
                	// Winning the last cup of a track, where lapCounter is 2, unlocks the next
                	// track's first cup. Otherwise the next cup on the same track is unlocked.
                	if( lapCounter == 2 ){
                		if( trackIndex != 3 && !controls.profile.mapUnlocks[trackIndex+1][0] ){
                			controls.profile.mapUnlocks[trackIndex+1][0] = true;
                			messages[++messageCount] = StringTable.getString( StringTable.cupNameIndices[ trackIndex+1 ] );
                		}
                	} else if( !controls.profile.mapUnlocks[trackIndex][lapCounter+1] ){
                		controls.profile.mapUnlocks[trackIndex][lapCounter+1] = true;
                	    flagVisible = true;
                	}
                	
                	if( trackIndex == 0 )
                	{   if( lapCounter == 2 && !controls.profile.trophyFlags[2] ){
                			controls.profile.trophyFlags[2] = true;
                			messages[++messageCount] = StringTable.getString(28);
        				}
                		// Per-track character goals: each cup won with the given character sets a
                		// flag, and the achievement is granted once all flags are set.
                		if( charIndex == 0 && !controls.profile.achievements[5] && ended && !unlockFlags[0][lapCounter] ){
                			unlockFlags[0][lapCounter] = true;
                			level.flagVisible = true;
        	        		boolean w = true;
        	        		for (int i = 0; i < unlockFlags[0].length; ++i) {
        	        			if( !unlockFlags[0][i] ) w = false;
        	        		}
        	        		if( w ){
        	        			controls.profile.achievements[5] = true;
        	        			messages[++messageCount] = StringTable.getString(41);
        	        		}
        				}
                	}
                	if( trackIndex == 1 )
                	{   if( lapCounter == 2 && !controls.profile.trophyFlags[3] ){
                			controls.profile.trophyFlags[3] = true;
                			messages[++messageCount] = StringTable.getString(30);
        				}
                		if( charIndex == 6 && !controls.profile.achievements[8] && ended && !unlockFlags[1][lapCounter] ){
                			unlockFlags[1][lapCounter] = true;
                			level.flagVisible = true;
        	        		boolean w = true;
        	        		for (int i = 0; i < unlockFlags[1].length; ++i) {
        	        			if( !unlockFlags[1][i] ) w = false;
        	        		}
        	        		if( w ){
        	        			controls.profile.achievements[8] = true;
        	        			controls.profile.achievements[7] = true;
        	        			controls.profile.achievements[9] = true;
        	        			messages[++messageCount] = StringTable.getString(44) + ", " + StringTable.getString(43) + ", " + StringTable.getString(45);
        	        		}
        				}
                	}
                	if( trackIndex == 2 )
                	{   if( lapCounter == 2 && !controls.profile.trophyFlags[4] ){
                			controls.profile.trophyFlags[4] = true;
                			messages[++messageCount] = StringTable.getString(31);
        				}
                		if( charIndex == 2 && !controls.profile.achievements[3] && ended && !unlockFlags[2][lapCounter] ){
                			unlockFlags[2][lapCounter] = true;
                			level.flagVisible = true;
        	        		boolean w = true;
        	        		for (int i = 0; i < unlockFlags[2].length; ++i) {
        	        			if( !unlockFlags[2][i] ) w = false;
        	        		}
        	        		if( w ){
        	        			controls.profile.achievements[3] = true;
        	        			messages[++messageCount] = StringTable.getString(39);
        	        		}
        				}
                	}
                	if( trackIndex == 3 )
                	{   if( lapCounter == 2 && !controls.profile.trophyFlags[5] ){
                			controls.profile.trophyFlags[5] = true;
                			messages[++messageCount] = StringTable.getString(32);
                			startSoundPlayed = true;
        				}
                		if( charIndex == 1 && !controls.profile.achievements[4] && ended && !unlockFlags[3][lapCounter] ){
                			unlockFlags[3][lapCounter] = true;
                			level.flagVisible = true;
        	        		boolean w = true;
        	        		for (int i = 0; i < unlockFlags[3].length; ++i) {
        	        			if( !unlockFlags[3][i] ) w = false;
        	        		}
        	        		if( w ){
        	        			controls.profile.achievements[4] = true;
        	        			messages[++messageCount] = StringTable.getString(40);
        	        		}
        				}
                	}
    		
                	if( frameCount != 2 ){
                		// Characters above 6 share the completion row of character 6.
                		int kart = charIndex>6 ? 6 : charIndex;
                		// The index trackIndex*3 + lapCounter gives one flag per cup. Once all
                		// flags are set they are cleared, so the set can be earned again for
                		// another completion.
                		if( !controls.profile.cupCompletion[kart][frameCount] && !cupFlags[kart][trackIndex*3 + lapCounter] ){
                			cupFlags[kart][trackIndex*3 + lapCounter] = true;
                			level.flagVisible = true;
        	        		boolean w = true;
        	        		for (int i = 0; i < cupFlags[kart].length; ++i) {
        	        			if( !cupFlags[kart][i] ) w = false;
        	        		}
        	        		if( w ){
        	        			for (int i = 0; i < cupFlags[kart].length; ++i) {
        	        				cupFlags[kart][i] = false;
        	        			}
        	        			controls.profile.cupCompletion[kart][frameCount] = true;
        	        			messages[++messageCount] = StringTable.getString( StringTable.kartNameIndices[ charIndex ][ frameCount +1] );
        	        		}
        				}
                	}
                    // A colon is added to the header only when more than one unlock line follows.
                    if( level.messageCount > 1 ){
                    	messages[0] = messages[0] + ":";
                    }
                    
                    if( level.messageCount > 0 ){
                    	level.flagVisible = true;
                    }
                }
                
                
                state     = 7;
                if(mode==2 && !countdownTwoPlayed) showFinish = controls.profile.isRecordBeaten( level.bestTime );
            }
            handleInput();
            queueReadyEntries();
        }
        // running toggles every frame, giving a two-frame alternation.
        running = !running;
        // The world keeps stepping in every state, scaled by the speed factor for playerCount.
        world.update(LevelData.baseScale[ super.playerCount ]*n);
        return b;
    }
	
	/**
	 * In modes 0 and 5, each kart whose placement has gone past totalLaps is appended once to the
	 * finish order. The finished flags prevent the same kart from being added twice.
	 */
	private void queueReadyEntries() {
		// Add each kart past the last lap to the finish list:
	    if( mode == 0 || mode == 5) {
	        for (int i = 0; i < world.karts.length; ++i) {
	            if(!finishedFlags[i] && world.karts[i].placement > totalLaps  ) {
	                finishedFlags[i]     = true;
	                rankOrder[rowCount] = i;
	                names[ rowCount ] = timeText;
	                rowCount++;
	            }
	        }
	    }
	}
	
	/**
	 * Draw order matters: later calls paint over earlier ones, and the state picks which overlays
	 * are shown.
	 */
	protected final void drawContent(final Graphics graphics) {
        drawBurst(graphics);
        drawSteeringWheel(graphics);
        
        if (state == 5 || state == 6) {
            drawCountdown(graphics);
        }
        drawLetterbox(graphics);
        drawPositionMarkers(graphics);
        if (state < 7 && state > 0) {
            drawLapCounter(graphics);
        }
        drawCoins(graphics);
        drawStartLight(graphics);
        drawLabel(graphics);
        
        if( state == 8 ) drawBackground(graphics);
        drawIcon(graphics);
        
		if (state != 0 && mode != 3 && mode != 2) {
			drawPlaceInfo(graphics);
		}
        
        drawRankings(graphics);
        if (state == 6 && !drawWrongWay(graphics)) {
            drawTimeLabel2(graphics);
        }
        //Race's over:
        if (state == 7) {
            drawStartMessage(graphics);
            if( Clock.lastFrameTime - totalTime > 2000L ) drawPaused( graphics);
        }
        if (state == 8) {
            drawResults(graphics);
            if( Clock.lastFrameTime - totalTime > 2000L ) drawPaused( graphics);
        }
        if( state == 9 ){
        	drawBackground(graphics);
        	drawMessages(graphics);
        	if( Clock.lastFrameTime - totalTime > 2000L ) drawPaused( graphics);
        }
		if (state < 7 && state > 0) {
			drawArrow(graphics);
		}
		
		if (state == 0) {
            drawBackground(graphics);
        }
    }
}
