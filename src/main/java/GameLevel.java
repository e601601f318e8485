/*
 * Sets up and runs one race. update() builds the lineup from a spawn layout and resets timers and
 * result tables. isRaceOver() is then called once per frame as a state machine: intro (2),
 * countdown (5), racing (6), outcome (7), results (8) and messages (9), ending in exit (0). The
 * racing state detects the player's finish, decides passed, and writes unlocks, trophies and cup
 * flags into the profile, queuing their text in messages. queueReadyEntries and the mode 4 branch
 * share rankOrder, finishTimes and rowCount as the finish table that drawContent renders. update()
 * must run first, because it creates world and the arrays the frame step writes.
 */
import javax.microedition.lcdui.Graphics;

public final class GameLevel extends GameScreen {
	public static int passedRaceCount;

	public final void update() {
		// These static Kart settings are set again on every race setup, before the world and karts
		// are built.
		Kart.maxPlayers = 10;
        Kart.totalCoins = 5;
                
        //Preparing the main layout:
        super.state = 1;
        // With three entries per track, track 1 with raceIndex 2 gives layout 5; modes 2 and 3
        // replace this with fixed spawn groups.
        super.spawnGroup = GameScreen.trackIndex * 3 + GameScreen.raceIndex;
        super.totalLaps  = super.lapsPerRace;

        super.itemsOn = itemsOption;
        //Special stages:
        if( super.mode == 3 ) super.spawnGroup = 13;
        if( super.mode == 2 ){
        	super.spawnGroup = 12;
        	super.totalLaps = 3;
        }
        //SOLO Stages:
        if( super.mode != 0 ) GameLevel.speedClass = 1;//Solo-game

        // Row 0 holds character ids and row 1 kart variants. Both are sized by the first row of
        // the chosen layout, so the layout length fixes the racer count, player included.
        super.racerIds = new int[2][LevelData.spawnGroups[ super.spawnGroup ][0].length];
        super.racerCount = this.racerIds[0].length;

        // In mode 4 the value compared with placement is one less than the racer count. For
        // example, 5 racers give 4. Elimination later lowers racerCount but leaves this value
        // fixed.
        if( mode == 4 ) totalLaps = racerCount - 1;
        //Add player:
        super.racerIds[0][0] = charIndex;
        super.racerIds[1][0] = kartVariant;
        // entry walks the layout while i fills the slots, and the layout entry that equals the
        // player's character is skipped. The layout therefore needs one more entry than there are
        // AI slots whenever it contains the player's character.
        for (int i = 1, entry=0; i < this.racerCount; i++,entry++) {
            // Only one matching entry is skipped per slot, and an entry equal to the player's
            // character is never copied into an AI slot.
            if (LevelData.spawnGroups[ super.spawnGroup ][0][entry] == charIndex){ entry++;}
            super.racerIds[0][i] = LevelData.spawnGroups[ super.spawnGroup ][0][entry];
            super.racerIds[1][i] = LevelData.spawnGroups[ super.spawnGroup ][1][entry];
        }
        //Random
        for (int i = 1; i < super.racerCount; i++) {
        	// Character id 10 means a random pick. A new id in 0–9 is drawn until no other slot,
        	// the player's included, holds it. The loop can only end while a free id remains, so
        	// at most ten racers can use distinct ids.
        	if( super.racerIds[0][i] == 10 ){
        		boolean taken;
        		do {
        			taken = false;
	        		super.racerIds[0][i] = random.nextInt(10);
	        		for (int k = 0; k < super.racerIds[0].length; k++) {
	        			if (super.racerIds[0][i] == super.racerIds[0][k] && i != k) {
	        				taken = true;
						}
					}
    			} while (taken);
        		
        	}
        	// Kart variant 3 means a random variant in 0–2. Unlike characters, duplicate variants
        	// are allowed.
        	if( super.racerIds[1][i] == 3 ) super.racerIds[1][i] = random.nextInt(3);
        }
        
        // rowCount is the next free row in rankOrder and finishTimes. The finish table may only
        // grow to racerCount rows.
        super.rowCount = 0;
        super.finishedFlags = new boolean[ super.racerCount ];
        super.rankOrder   = new int[ super.racerCount ];
        super.finishTimes       = new String[ super.racerCount ];
        
        loadImages();
        
        //Let's shape up the track!
        world = new Board();
        // world.lineup refers to the same array object as racerIds, not a copy.
        world.lineup = this.racerIds;
        
        //World:
        super.stateStartTime = 0;
        super.raceTime = 0;
        super.lapStartTime = 0;
        // One slot per lap. Slot n-1 receives the time of lap n when it closes.
        super.lapTimes = new long[totalLaps];
        super.timeText = Format.formatTime( super.raceTime );
        super.labelText = super.timeText;
        super.lapNumber = 1;
        super.timedOut = false;
        super.allCompleted = false;
        super.progressChanged = false;
    }
	
	/**
	 * Advances the race by one frame and returns true once the level should be left. dt is the
	 * frame's time factor passed to world.update.
	 */
	public final boolean isRaceOver(final float dt) {
        boolean result = false;
        // State 0 reports true on every call. States 10 to 12 set it without returning true, so
        // their exit comes on the next call.
        if (state == 0) {
            result = true;
        }
        if (state == 1) {
            state   = 2;
            // The intro stays in state 2 until introActive is cleared, either by a key press below
            // or by the world.
            world.introActive = true;
            // stateStartTime stamps when the current state began and is used for the 2000 ms input
            // delays below.
            stateStartTime = Clock.lastFrameTime;
        }
        //Race ended:
        if (state == 7) {
            // The clock keeps running in states 7 to 9 for display, but the recorded finish time
            // is bestTime, captured in state 6.
            raceTime = Clock.lastFrameTime - startTime;
            timeText = Format.formatTime(raceTime);
            handleInput();
            queueReadyEntries();
            // Input is ignored for the first 2000 ms of the outcome screen. The profile is saved
            // only when this race changed progress.
            if (controls.isPressed(999) && Clock.lastFrameTime - stateStartTime > 2000L) {
            	if( progressChanged ) controls.saveProgress();
            	// Results are shown when passed is set, or when the race did not time out and
            	// the mode is neither 3 nor 4.
            	if (passed || (!timedOut && mode != 4 && mode != 3)) {
                    state = 8;
                    stateStartTime = Clock.lastFrameTime;
                }
            	else {//Finish:
            		state = 0;
            		result = true;
            	}        	
			}
        }
        //Results:
        if (state == 8) {
            raceTime = Clock.lastFrameTime - startTime;
            timeText = Format.formatTime(raceTime);
            handleInput();
            queueReadyEntries();
            if (controls.isPressed(999) && Clock.lastFrameTime - stateStartTime > 2000L) {
                // Queued unlock messages get their own screen (9) before the level ends.
                if (messageCount != 0) {
                    state = 9;
                    stateStartTime = Clock.lastFrameTime;
                } else if( allCompleted ){
                	// allCompleted is set only when the last track's final cup is first won, and
                	// it leads to the closing text.
                	state = 12;
                } else {
                	// passedRaceCount is static, so it carries across races. It counts only mode 0
                	// races with passed set, and its third count triggers state 11 and resets
                	// it.
                	if( passed && mode == 0 ) passedRaceCount++;
                	if (passedRaceCount == 3) {
                		state = 11;
                		passedRaceCount = 0;
                	} else if (mode != 2) {
                        state = 0;
                        result = true;
                    } else if( newRecord ){
                    	state = 10;
                    } else {
                        state = 0;
                        result = true;
                    }
                }
            }
        }
        if (state == 9) {
            raceTime = Clock.lastFrameTime - startTime;
            timeText = Format.formatTime(raceTime);
            handleInput();
            queueReadyEntries();
            if (controls.isPressed(999) && Clock.lastFrameTime - stateStartTime > 2000L) {
            	if( allCompleted ){
                	state = 12;
                }
            	else{
            		state = 0;
            		result = true;
            	}
            }
        }
        // States 10 to 12 each act once and fall to state 0. Because the checks run in sequence
        // within one call, a state set earlier in the same call is handled at once.
        if( state == 10 ){
        	controls.hideMessage();
        	state = 0;
        }
        if( state == 11 ){
        	// The tip text is chosen by the current track.
        	controls.showText( StringTable.getString( StringTable.tipIndices[ trackIndex ] ));
        	state = 0;
        }
        if( state == 12 ){
        	controls.showText( StringTable.getString(199));
        	state = 0;
        }
        //Start signal (karts are waiting):
        if (state == 2) {
            // The sound is requested on every frame spent waiting in state 2.
            SoundManager.playSound(4);
            if (controls.isPressed(999)) {
                world.introActive = false;
            }
            if (!world.introActive) {
                // Item logic starts with the countdown. startTime is set here and set again at the
                // green light, so raceTime counts from the actual start.
                Kart.enableItemLogic();
                stateStartTime = Clock.lastFrameTime;
                startTime = stateStartTime;
                state     = 5;
            }
        }
        
       //Countdown:
        if (state == 5) {
        	// timeLeft is the time left in the 3 s countdown. For example, 400 ms after the start it is
        	// 2600.
        	long timeLeft = stateStartTime + 3000L - Clock.lastFrameTime;
        	//Anti-turbo:
        	if( timeLeft < 1000L && controls.isHeld(1) ) world.karts[0].startSpinOut(60f,true);
        		
            if (timeLeft < 0L) {
            	// A kart still stunned when the countdown ends gets a shorter spin-out.
            	if( world.karts[0].stunned ) world.karts[0].startSpinOut(20f,true);
                state     = 6;
                world.karts[0].setThrottleForward();
                startTime = Clock.lastFrameTime;
                // In mode 3 the AI karts respawn at the start. In other modes every actor except
                // the player's gets one think step.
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
            // Dividing the player kart's totalLaps by the number of track points gives the lap
            // number. For example, 85 over 40 points gives 2. When this passes lapNumber, the open
            // lap is closed and timed.
            if ((world.karts[0].totalLaps/world.track.trackPoints.length) > lapNumber) {
                lapTimes[lapNumber - 1] = raceTime - lapStartTime;
                // The first lap always sets bestLapTime, so older values never compare against it.
                if ((lapTimes[lapNumber - 1] < bestLapTime) || lapNumber == 1) {
                    bestLapTime = lapTimes[lapNumber -1];
                    bestLapIndex = lapNumber;
                }
                lapStartTime = raceTime;
                // lapNumber takes the computed value instead of adding one, so it catches up even
                // if several laps would register in one frame.
                lapNumber = (world.karts[0].totalLaps/world.track.trackPoints.length);
            }
            
            //Are we done?
            boolean donePlayer = false;
            // The race is capped just under 10 minutes, and timedOut marks it as timed
            // out.
            if( raceTime > 599999L ){
            	donePlayer = true;
            	timedOut = true;
            } else {
            	if( mode == 4 ){
            	int aheadCount = 0, aiIndex = 0, tiedCount = 0;
            	// A placement of zero or less counts as place 1.
            	int pos = ( world.karts[0].placement > 0 ) ? world.karts[0].placement : 1;
            	for (int i = 1; i < world.karts.length; ++i) {
                    if( !world.karts[i].isActive()) {
                        // aheadCount counts active AI karts placed ahead of the player, and tiedCount
                        // counts those tied with the player. When exactly one is ahead, aiIndex
                        // identifies it.
                        if( world.karts[i].placement < pos ) { aheadCount++; aiIndex = i; }
                        if( world.karts[i].placement == pos )  tiedCount++;
                    }
                }
            	// Nothing ahead or tied means the player has won the elimination. The player is
            	// written as kart 0. With two racers left, any AI kart not yet flagged follows
            	// with the same time.
            	if( aheadCount == 0 && tiedCount == 0 ){
            		donePlayer = true;
            		//Record finishers:
            		rankOrder[rowCount] = 0;
            		finishTimes[rowCount] = timeText;
            		rowCount++;
            		if( racerCount == 2 ){
            			for (int i = 1; i < world.karts.length; ++i) {
            				if( !finishedFlags[i] ){
            					rankOrder[rowCount] = i;
                        		finishTimes[rowCount] = timeText;
                        		rowCount++;
            				}
						}
            		}
            	} else if( aheadCount == 1 ){
            		// Exactly one kart ahead eliminates that kart. It is flagged, recorded and
            		// removed from racerCount. When only the player remains, the player is
            		// recorded last and the race ends. If two or more are ahead, nothing happens
            		// this frame.
            		world.karts[aiIndex].activate();
                    world.actors[aiIndex].halt();
            		
            		finishedFlags[aiIndex] = true;
            		rankOrder[rowCount] = aiIndex;
            		finishTimes[rowCount] = timeText;
            		rowCount++;
            		racerCount--;
            		if( racerCount == 1 ){
            			donePlayer = true;
            			rankOrder[rowCount] = 0;
                		finishTimes[rowCount] = timeText;
                		rowCount++;
            		}
            	}        	
            	}
            	if( !donePlayer ){
            		// Outside elimination, the player is done once placement exceeds totalLaps, or
            		// in mode 3 once finished is set.
            		donePlayer = ( mode == 3 && world.karts[0].finished ) || world.karts[0].placement > totalLaps;
            	}
            }
            
            
            if (donePlayer) {
                world.actors[0].resume();
                stateStartTime = Clock.lastFrameTime;
                // bestTime is the player's finish time, measured from the green light.
                bestTime  = Clock.lastFrameTime - startTime;
                playerPlace = this.getPlace();
                if( playerPlace == 1 ) placedFirst = true;
                else placedFirst = false;
                if( timedOut ){
                    labelText = Format.formatTime( 599999L );
                    passed = false;
                } else if( ( mode == 0 || mode == 5) && playerPlace <= ( world.karts.length + 1 ) >> 1 ){
                    SoundManager.playSound(23);
                    passed = true;
                } else if( mode == 4 && playerPlace == 1 ){
                	SoundManager.playSound(23);
                    passed = true;
                } else if( mode == 3 && world.karts[0].placement > totalLaps ){
                	SoundManager.playSound(23);
                    passed = true;
                } else if( mode == 2 ){
                	SoundManager.playSound(23);
                    passed = true;
                } else {
                    SoundManager.playSound(2);
                    passed = false;
                }
                //Record stats:
                controls.profile.racePassed[0] = passed;
                // messages[0] holds the heading string. Each unlock is stored with ++messageCount,
                // so entries start at 1 and messageCount equals the number of unlock lines.
                messageCount  = 0;
                if( passed && mode == 0 ){
                	messages[0] = StringTable.getString(238);
                	// Winning the last cup of a track, where raceIndex is 2, unlocks the next
                	// track's first cup. Otherwise the next cup on the same track is unlocked.
                	if( raceIndex == 2 ){
                		// Track 3 has no next track, so winning its last cup unlocks nothing here.
                		if( trackIndex != 3 && !controls.profile.mapUnlocks[trackIndex+1][0] ){
                			controls.profile.mapUnlocks[trackIndex+1][0] = true;
                			messages[++messageCount] = StringTable.getString( StringTable.cupNameIndices[ trackIndex+1 ] );
                		}
                	} else if( !controls.profile.mapUnlocks[trackIndex][raceIndex+1] ){
                		controls.profile.mapUnlocks[trackIndex][raceIndex+1] = true;
                	    progressChanged = true;
                	}
                	
                	// Each track block grants that track's trophy flag on its third cup. It also
                	// marks the cup won in first place with one specific character: 0 on track 0,
                	// 6 on track 1, 2 on track 2, 1 on track 3. When all of that track's marks are
                	// set, the matching achievements are granted once.
                	if( trackIndex == 0 )
                	{   if( raceIndex == 2 && !controls.profile.trophyFlags[2] ){
                			controls.profile.trophyFlags[2] = true;
                			messages[++messageCount] = StringTable.getString(28);
        				}
                		if( charIndex == 0 && !controls.profile.achievements[5] && placedFirst && !unlockFlags[0][raceIndex] ){
                			unlockFlags[0][raceIndex] = true;
                			progressChanged = true;
        	        		boolean allSet = true;
        	        		for (int i = 0; i < unlockFlags[0].length; ++i) {
        	        			if( !unlockFlags[0][i] ) allSet = false;
        	        		}
        	        		if( allSet ){
        	        			controls.profile.achievements[5] = true;
        	        			messages[++messageCount] = StringTable.getString(41);
        	        		}
        				}
                	}
                	if( trackIndex == 1 )
                	{   if( raceIndex == 2 && !controls.profile.trophyFlags[3] ){
                			controls.profile.trophyFlags[3] = true;
                			messages[++messageCount] = StringTable.getString(30);
        				}
                		if( charIndex == 6 && !controls.profile.achievements[8] && placedFirst && !unlockFlags[1][raceIndex] ){
                			unlockFlags[1][raceIndex] = true;
                			progressChanged = true;
        	        		boolean allSet = true;
        	        		for (int i = 0; i < unlockFlags[1].length; ++i) {
        	        			if( !unlockFlags[1][i] ) allSet = false;
        	        		}
        	        		if( allSet ){
        	        			controls.profile.achievements[8] = true;
        	        			controls.profile.achievements[7] = true;
        	        			controls.profile.achievements[9] = true;
        	        			messages[++messageCount] = StringTable.getString(44) + ", " + StringTable.getString(43) + ", " + StringTable.getString(45);
        	        		}
        				}
                	}
                	if( trackIndex == 2 )
                	{   if( raceIndex == 2 && !controls.profile.trophyFlags[4] ){
                			controls.profile.trophyFlags[4] = true;
                			messages[++messageCount] = StringTable.getString(31);
        				}
                		if( charIndex == 2 && !controls.profile.achievements[3] && placedFirst && !unlockFlags[2][raceIndex] ){
                			unlockFlags[2][raceIndex] = true;
                			progressChanged = true;
        	        		boolean allSet = true;
        	        		for (int i = 0; i < unlockFlags[2].length; ++i) {
        	        			if( !unlockFlags[2][i] ) allSet = false;
        	        		}
        	        		if( allSet ){
        	        			controls.profile.achievements[3] = true;
        	        			messages[++messageCount] = StringTable.getString(39);
        	        		}
        				}
                	}
                	if( trackIndex == 3 )
                	{   if( raceIndex == 2 && !controls.profile.trophyFlags[5] ){
                			controls.profile.trophyFlags[5] = true;
                			messages[++messageCount] = StringTable.getString(32);
                			// Setting allCompleted here makes the results and message screens end
                			// in state 12.
                			allCompleted = true;
        				}
                		if( charIndex == 1 && !controls.profile.achievements[4] && placedFirst && !unlockFlags[3][raceIndex] ){
                			unlockFlags[3][raceIndex] = true;
                			progressChanged = true;
        	        		boolean allSet = true;
        	        		for (int i = 0; i < unlockFlags[3].length; ++i) {
        	        			if( !unlockFlags[3][i] ) allSet = false;
        	        		}
        	        		if( allSet ){
        	        			controls.profile.achievements[4] = true;
        	        			messages[++messageCount] = StringTable.getString(40);
        	        		}
        				}
                	}
    		
                	// Variant 2 earns no cup flags. Character ids above 6 share row 6 of cupFlags,
                	// while the message below still names the actual character.
                	if( kartVariant != 2 ){
                		int kart = charIndex>6 ? 6 : charIndex;
                		// The index trackIndex*3 + raceIndex gives one flag per cup. Once all
                		// flags are set they are cleared, so the set can be earned again for
                		// another completion.
                		if( !controls.profile.cupCompletion[kart][kartVariant] && !cupFlags[kart][trackIndex*3 + raceIndex] ){
                			cupFlags[kart][trackIndex*3 + raceIndex] = true;
                			progressChanged = true;
        	        		boolean allSet = true;
        	        		for (int i = 0; i < cupFlags[kart].length; ++i) {
        	        			if( !cupFlags[kart][i] ) allSet = false;
        	        		}
        	        		if( allSet ){
        	        			for (int i = 0; i < cupFlags[kart].length; ++i) {
        	        				cupFlags[kart][i] = false;
        	        			}
        	        			controls.profile.cupCompletion[kart][kartVariant] = true;
        	        			messages[++messageCount] = StringTable.getString( StringTable.kartNameIndices[ charIndex ][ kartVariant +1] );
        	        		}
        				}
                	}
                    // A colon is added to the heading only when more than one unlock line follows
                    // it.
                    if( messageCount > 1 ){
                    	messages[0] = messages[0] + ":";
                    }
                    
                    if( messageCount > 0 ){
                    	// Any unlock message marks progress changed, which also covers unlocks
                    	// that do not set the flag directly.
                    	progressChanged = true;
                    }
                }
                
                
                state     = 7;
                // The record check runs only for mode 2 races that did not time out, and state 8
                // reads its result.
                if(mode==2 && !timedOut) newRecord = controls.profile.isRecordBeaten( bestTime );
            }
            // Input and finish recording run in every racing frame, so AI finishers are still
            // recorded after the player is done.
            handleInput();
            queueReadyEntries();
        }
        // blinkOn toggles every frame, giving a two-frame alternation.
        blinkOn = !blinkOn;
        // The world keeps stepping in every state, scaled by the speed factor for speedClass.
        world.update(LevelData.timeScales[ super.speedClass ]*dt);
        return result;
    }
	
	/**
	 * In modes 0 and 5, each kart whose placement has gone past totalLaps is appended once to the
	 * finish order. finishedFlags prevents the same kart from being added twice.
	 */
	private void queueReadyEntries() {
		// Add each kart past the last lap to the finish list:
	    if( mode == 0 || mode == 5) {
	        for (int i = 0; i < world.karts.length; ++i) {
	            // The same placement threshold as the player's finish check is used. Finish times
	            // are the current timeText, so karts flagged in one frame share a time.
	            if(!finishedFlags[i] && world.karts[i].placement > totalLaps  ) {
	                finishedFlags[i]     = true;
	                rankOrder[rowCount] = i;
	                finishTimes[ rowCount ] = timeText;
	                rowCount++;
	            }
	        }
	    }
	}
	
	/**
	 * Layers are painted back to front. In state 8 the background covers the race view before the
	 * icon and results are drawn, and in state 0 the background is painted last over everything.
	 */
	protected final void drawContent(final Graphics graphics) {
        drawBurst(graphics);
        drawSteeringWheel(graphics);
        
        if (state == 5 || state == 6) {
            drawCountdown(graphics);
        }
        drawLetterbox(graphics);
        drawPositionMarkers(graphics);
        // The lap counter and arrow appear only in states 1 to 6, while the race is live.
        if (state < 7 && state > 0) {
            drawLapCounter(graphics);
        }
        drawCoins(graphics);
        drawItemBox(graphics);
        drawLabel(graphics);
        
        if( state == 8 ) drawBackground(graphics);
        drawIcon(graphics);
        
		// Place info is hidden in modes 2 and 3 and on the exit frame.
		if (state != 0 && mode != 3 && mode != 2) {
			drawPlaceInfo(graphics);
		}
        
        drawRankings(graphics);
        // The lap message is drawn only when drawWrongWay returns false.
        if (state == 6 && !drawWrongWay(graphics)) {
            drawLapMessage(graphics);
        }
        //Race's over:
        if (state == 7) {
            drawOutcome(graphics);
            // The prompt appears after the same 2000 ms delay that isRaceOver enforces before it
            // accepts input.
            if( Clock.lastFrameTime - stateStartTime > 2000L ) drawPressAnyKey( graphics);
        }
        if (state == 8) {
            drawResults(graphics);
            if( Clock.lastFrameTime - stateStartTime > 2000L ) drawPressAnyKey( graphics);
        }
        if( state == 9 ){
        	drawBackground(graphics);
        	drawMessages(graphics);
        	if( Clock.lastFrameTime - stateStartTime > 2000L ) drawPressAnyKey( graphics);
        }
		if (state < 7 && state > 0) {
			drawArrow(graphics);
		}
		
		if (state == 0) {
            drawBackground(graphics);
        }
    }
}
