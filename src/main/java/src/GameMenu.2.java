package src;

public final class GameMenu
{
    GameCanvas game;
    private short[] state;
    byte[][] itemIds;
    private short[][] weaponSlots;
    private short[][] armorSlots;
    byte phase;
    byte fontSize = 24;
    byte mode = 1;
    private byte[] dropWeights = {20, 30, 40, 50};
    final String[] challengeNames = {"初级挑战", "中级挑战", "高级挑战", "究级挑战"};
    private String[][] itemNames;
    byte[][] cellIndices = {{0, 1, 2, 3, 4, 5, 6, 7}, {8, 9, 10, 11, 12, 13, 14, 15}, {16, 17, 18, 19, 20, 21, 22, 23},
            {24, 25, 26, 27, 28, 29, 30, 31}, {32, 33, 34, 35, 36, 37, 38, 39}};
    /**
     * Experience reward per mission id.
     */
    private short[] costs = {200, 1000, 500, 200, 300, 100, 100, 2000, 3000, 100, 5000, 4000, 200};
    /**
     * Item code given on finishing, once for each count in frequencies. Mission 0 gives 200
     * experience and five of code 0.
     */
    private byte[] effectCodes = {0, -80, 10, 7, -64, 4, 6, -23, -41, 2, -119, -29, 5};
    private short[] frequencies = {5, 1, 5, 5, 1, 5, 5, 1, 1, 5, 1, 1, 5};
    private byte[] damageSteps = {1, 6, 7, 10};
    private byte[] frameIds = {1, 69, 70, 71, 72};
    private byte[] indexTableB = {1, 6, 75, 76, 77, 78, 79};
    short[][][] bitmapFrames;
    /**
     * Indexed by group, then stat, then low/high pair by tier.
     */
    short[][][] bonusRanges;
    String[] descriptions;
    String statusText;
    byte lineIndex;
    byte colIndex;
    byte charTotal;
    byte charCount;
    boolean dialogueActive;
    private String[] itemNames2;
    private String[][] missionTexts;
    private String[][] detailTexts;
    byte[][] levelMatrix;
    /**
     * Tracked mission ids; -1 marks a free slot.
     */
    private byte[] candidates;
    /**
     * Progress count per mission id, capped at the mission's target.
     */
    private byte[] header;
    byte[][] npcTable1;
    /**
     * Status per mission id: 1 in progress, 2 target reached, 3 finished.
     */
    byte[] buffer = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private byte nextState;
    private byte[] abilityValues;
    private byte activeSlot;
    private byte overflowSlot;
    byte flagA;
    byte categoryIndex;
    byte counterA;
    private byte charIndex;
    private byte slotIndex;
    private byte bagIndex;
    private byte kindB;
    private byte typeIndex;
    private byte[] buffer2;
    private byte focusState;
    byte actionMode;
    byte counterC;
    private byte[] buffer3;
    private byte focusIndex = 1;
    private byte nextStep;
    private byte comboCount;
    private byte resetC;
    byte[] animFrames;
    byte[][] enemyGroups;
    short[][] levelDamage;
    short[][] pendingDeltaEntries;
    private short[][] pageItems;
    private byte cursorCol;
    private byte ammo;
    private byte[] currentIds;
    private byte hudX;
    private byte hudY;
    private byte extraA;
    private String[] resultLines;
    private byte currentSlotId;
    private byte buyQty;
    byte flagC;
    private byte extraC;

    public final short[] rollStats(byte group, byte tier, byte count)
    {
        short[] stats = new short[4];
        int total = 0;
        byte picked = 0;
        int low = 0;
        int high = 0;
        int value = 0;
        for(int j = 0; j < stats.length; j++)
        {
            stats[j] = 0;
        }

        // pick "count" distinct stat slots from 1..4; bit 0 is always set
        short mask = 1;
        while (picked < count)
        {
            byte bit = (byte)GameUtil.randomRange(1, 4);
            if ((mask & (1 << bit)) == 0)
            {
                mask |= (short)(1 << bit);
                picked++;
            }
        }
        for(int l = 0; l < 4; l++)
        {
            if((mask & (1 << l)) != 0)
            {
                // Each tier has a low/high pair at tier*2 and tier*2+1, so tier 2 reads entries 4
                // and 5. One is added to the roll.
                stats[l] = (short)(GameUtil.randomRange(bonusRanges[group][l][tier << 1], bonusRanges[group][l][(tier << 1) + 1])+1);
            }
        }
        return stats;
    }

    public final short[] buildStageInfo(byte stageId)
    {
        short[] info = new short[5];
        Object holder = null;
        int total = 0;
        int low = 0;
        int high = 0;
        int value = 0;
        byte group, tier, count;
        if(stageId < 0)
        {
            byte original = stageId;
            byte shifted;
            byte index;
            // A negative id encodes group, tier and stat count. -17 gives index 16, stage 16/3+11
            // = 16, group 16/15 = 1, tier (16%15)/3 = 0, count 16%3+1 = 2.
            stageId = (byte)((index = (byte)-(shifted = (byte)(stageId + 1)))/3 + 11);
            group = (byte)(index/15);
            tier = (byte)(index%15/3);
            count = (byte)(index%3+1);
        } else
        {
            byte index;
            // Non-negative ids take bands of five from 11: 16 gives group 1, tier 0. A count of 0
            // rolls only stat 0.
            group = (byte)((index = (byte)(stageId - 11))/5);
            tier = (byte)(index%5);
            count = 0;
        }
        short[] stats = rollStats(group, tier, count);
        // The stage id goes in the high byte and the count in the low byte, so stage 16 with count
        // 2 packs to 0x1002.
        info[0] = (short)(stageId << 8 | count);
        for(int j = 0; j < stats.length; j++)
        {
            info[j+1]=stats[j];
        }
        return info;
    }

    public final short[] buildBossInfo(byte stageId)
    {
        short[] info = new short[9];
        Object holder = null;
        int total = 0;
        int low = 0;
        int high = 0;
        int value = 0;
        byte group, tier, count;
        if(stageId < 0)
        {
            byte original = stageId;
            byte shifted;
            byte index;
            // Same scheme as buildStageInfo, offset so that -61 maps to index 0 and stage 31, with
            // bands of five from 31.
            stageId = (byte)((index = (byte)-(shifted = (byte)(stageId + 61)))/3 + 31);
            group = (byte)(index/15);
            tier = (byte)(index%15/3);
            count = (byte)(index%3+1);
        } else
        {
            byte index;
            group = (byte)((index = (byte)(stageId - 31))/5);
            tier = (byte)(index%5);
            count = 0;
        }
        short[] stats = rollEnemyStats(group, tier, count);
        info[0] = (short)(stageId << 8 | count);
        // stats[0] is cast to byte, so only its low eight bits are kept beside the tier.
        info[1] = (short)(tier << 8 | (byte)stats[0]);
        // info has room for stats[1] to stats[7] only.
        for(int j = 1; j < stats.length; j++)
        {
            info[j+1]=stats[j];
        }
        return info;
    }

    public final void loadDialogue(String tips)
    {
        // The speaker name must be followed by a full-width colon. With no colon, indexOf gives -1
        // and substring throws.
        int index = tips.indexOf('：');
        statusText=tips.substring(0, index);
        descriptions=game.wrapText(tips.substring(index+1), 166);
        if (statusText.equals("孙悟空"))
        {
            colIndex=0;
        } 
        else if (statusText.equals("唐三藏"))
        {
            colIndex=1;
        } 
        else if (statusText.equals("猪八戒"))
        {
            colIndex=2;
        } 
        else if (statusText.equals("沙悟净"))
        {
            colIndex=3;
        }else if (statusText.equals("猴子"))
        {
            colIndex=0;
        } 
        else if (statusText.equals("猪妖"))
        {
            colIndex=2;
        }else
        {
            colIndex=-1;
        }
        lineIndex=0;
        countDialogueChars();
    }

    public final void countDialogueChars()
    {
        charTotal=0;
        charCount=0;
        // Only the two lines starting at lineIndex are counted. "a#1b" counts 2, and the byte
        // total wraps past 127.
        for(int line=lineIndex;line<lineIndex+2;line++)
        {
            if(line<descriptions.length)
            {
                byte previous=charCount;
                String text=descriptions[line];
                int count=0;
                // '#' marks a control code: it and the following character are not counted
                for(int pos=0;pos<text.length();pos++)
                {
                    if(text.charAt(pos)=='#')
                    {
                        pos++;
                    }
                    else
                    {
                        count++;
                    }
                }
                charCount=(byte)(previous+count);
            }
        }
    }

    public final void setItemList(String msg)
    {
        itemNames2=game.wrapText(msg, 166);
        dialogueActive=true;
    }

    public final void updateDialog()
    {
        if(KeyInput.isPressed(262176))
        {
            dialogueActive=false;
        }
    }

    public final void drawDialogue()
    {
        if(dialogueActive)
        {
            game.fillScreenRect(15924943, 0, 76, 176, 55);
            game.drawFrame(3, 0, 76);
            game.drawTextBlock(itemNames2, 5, 81, 20, 0, itemNames2.length);
            drawDialogueBox(88, 150);
        }
    }

    public final void loadMissionData()
    {
        // Each load refills the shared GameUtil tables, so each reference is taken before the next
        // load.
        GameUtil.loadResource("/data/mission0.data");
        missionTexts=GameUtil.textTable;
        GameUtil.loadResource("/data/mission1.data");
        detailTexts=GameUtil.textTable;
        GameUtil.loadResource("/data/wdhinfo.data");
        itemNames=GameUtil.textTable;
        GameUtil.releaseText();
        GameUtil.loadNpc("/data/missionnpc0.data");
        levelMatrix=GameUtil.byteTable;
        GameUtil.loadNpc("/data/missionnpc1.data");
        npcTable1=GameUtil.byteTable;
        GameUtil.releaseData();
        // Thirteen tracking slots, matching the thirteen entries of costs, effectCodes and
        // frequencies.
        candidates = new byte[13];
        header = new byte[13];
        for(int i = 0; i < candidates.length; i++)
        {
            candidates[i]=-1;
            header[i]=0;
        }
    }

    public final void startMission(byte missionIdx)
    {
        for(byte slot = 0; slot < candidates.length; slot++)
        {
            // The mission takes the first free slot. If none is free it is not tracked, but its
            // status is still set.
            if(candidates[slot]==-1)
            {
                candidates[slot]=missionIdx;
                // header and buffer are indexed by mission id, so missionIdx must be below 13.
                header[missionIdx]=0;
                break;
            }
        }
        buffer[missionIdx]=1;
        switch (npcTable1[missionIdx][4])
        {
            case 0:
            {
                buffer[missionIdx]=2;
                break;
            }
            case 1:
            {
                buffer[missionIdx]=1;
                break;
            }
            // Type 2 starts from the amount already held. The update reaches every tracked mission
            // that watches the same value, not only this one.
            case 2:
            {// progress starts from the count already held
                buffer[missionIdx]=1;
                updateProgress(2, npcTable1[missionIdx][5], state[npcTable1[missionIdx][5]]);
                break;
            }
        }
        resetStage(1);
        reset();
        flagA=1;
        categoryIndex=1;
        buildVisibleList();
        
        byte missionSlotId=missionIdx;
        for(byte slotId=0;slotId<abilityValues.length;slotId++)
        {
            if(abilityValues[slotId]==missionIdx)
            {
                missionSlotId=slotId;
                break;
            }
        }
        activeSlot=missionSlotId;
        // The cursor row is capped at 2, and the remainder goes into overflowSlot.
        if(activeSlot>2)
        {
            overflowSlot=(byte) (activeSlot-2);
            activeSlot=2;
        }
        drawInfoText();
        game.menuView(12);
    }

    public final void finishMission(byte missionIdx)
    {
        currentSlotId=missionIdx;
        buffer[missionIdx]=3;
        switch (npcTable1[missionIdx][4])
        {
            case 2:
            {
                updateProgress(findSlot(npcTable1[missionIdx][5]), npcTable1[missionIdx][5], (short)npcTable1[missionIdx][6]);
            }
            break;
        }
        byte missionSlot=-1;
        for(byte slotId=0;slotId<candidates.length;slotId++)
        {
            if(candidates[slotId]==missionIdx)
            {
                missionSlot=slotId;
                break;
            }
        
        }
        // The mission must be in candidates; if it is not, missionSlot stays -1 and this index
        // throws.
        candidates[missionSlot]=-1;
        collectItemIds();
        String msg="";
        resultLines=null;
        enemyGroups=null;
        levelDamage=null;
        pendingDeltaEntries=null;
        msg=new StringBuffer().append(msg).append("经验：").append((int)costs[currentSlotId]).append("|").toString();
        // The item is added frequencies[currentSlotId] times.
        for(int wd=0;wd<frequencies[currentSlotId];wd++)
        {
            game.battleScene.addItem(effectCodes[currentSlotId]);
        }
        msg=new StringBuffer().append(msg).append("物品：").append(buildEntryString()).toString();
        resultLines=game.wrapText(msg, 130);
        animFrames = null;
        copyLevelData();
        resetStage(9);
        game.menuView(12);
    }

    public final void updateProgress(int type, byte val, short amount)
    {
        for(int slotId=0;slotId<candidates.length;slotId++)
        {
            // Empty slots and finished missions (status 3) are never updated.
            if(candidates[slotId]<=-1 || buffer[candidates[slotId]]>=3)
            {
                continue;
            }
            switch (type)
            {
                case 1:// progress adds up
                {
                    if(buffer[candidates[slotId]]==1 && type==npcTable1[candidates[slotId]][4] && val==npcTable1[candidates[slotId]][5])
                    {
                        // header is a byte, so a sum above 127 wraps negative before it is
                        // compared with the target.
                        header[candidates[slotId]]+=amount;
                        if(header[candidates[slotId]]>=npcTable1[candidates[slotId]][6])
                        {
                            header[candidates[slotId]] = npcTable1[candidates[slotId]][6];
                            buffer[candidates[slotId]]=2;
                        } 
                    }
                }
                break;
                case 2:// progress is set to the given count
                {
                    if(type==npcTable1[candidates[slotId]][4] && val==npcTable1[candidates[slotId]][5])
                    {
                        // Capped at 127 so the byte cast below cannot wrap; 300 is stored as 127.
                        amount=(short) ((amount>127)?128-1:amount);
                        header[candidates[slotId]] = (byte) amount;
                        // Setting the count can move a mission back from status 2 to 1 if the
                        // count falls below the target.
                        if(header[candidates[slotId]]<npcTable1[candidates[slotId]][6])
                        {
                            buffer[candidates[slotId]]=1;
                        }else
                        {
                            header[candidates[slotId]] = npcTable1[candidates[slotId]][6];
                            buffer[candidates[slotId]]=2;
                        }
                    }
                }
                break;
            }
        }
    }

    public final void resetStage(int state)
    {
        nextState=(byte)state;
        switch (nextState)
        {
            case 0:
            {
                break;
            }
            case 1:
            {
                flagA=0;
                buildVisibleList();
                drawInfoText();
                break;
            }
            case 2:
            {
                counterA=0;
                typeIndex=0;
                bagIndex=0;
                charIndex=0;
                focusIndex=1;
                collectItemIds();
                break;
            }
            case 3:
            {
                focusState=0;
                actionMode=0;
                collectItemIds();
                break;
            }
            case 4:
                counterC=0;
            break;
            case 5:
            {
                nextStep=0;
                game.animStep=1;
                break;
            }
            case 6:
            {
                comboCount=0;
                game.animStep=1;
                break;
            }
            case 7:
            {
                resetC=0;
                break;
            }
            case 8:
            {
                extraA=0;
                // currentIds must hold an entry at hudY+hudX.
                showSlotInfo(currentIds[hudY+ hudX]);
                break;
            }
            case 9:
                break;
            case 10:
                break;
            case 11:
            {
                buyQty=0;
                break;
            }
            case 12:
                break;
            case 13:
            {
                extraC=0;
                reset();
                break;
            }
            case 14:
            {
                cursorCol=0;
                ammo=0;
                if(slotIndex==0)
                {
                    // pageItems is emptied before the pass, so only this band's records remain.
                    pageItems=null;
                    int length=0;
                    for(byte cell=0;cell<weaponSlots.length;cell++)
                    {
                        // The high byte of entry 0 is the stage id packed by buildStageInfo and
                        // buildBossInfo. Weapons are taken in bands of five from 11 to 30, picked
                        // by buffer3[typeIndex].
                        byte level=(byte) (weaponSlots[cell][0] >> 8);
                        switch (buffer3[typeIndex])
                        {
                            case 0:
                            {
                                if(level>=11 && level<=15)
                                {
                                    appendRecord(weaponSlots[cell]);
                                }
                            }
                            break;
                            case 1:
                            {
                                if(level>=16 && level<=20)
                                {
                                    appendRecord(weaponSlots[cell]);
                                }
                            }
                            break;
                            case 2:
                            {
                                if(level>=21 && level<=25)
                                {
                                    appendRecord(weaponSlots[cell]);
                                }
                            }
                            break;
                            case 3:
                            {
                                if(level>=26 && level<=30)
                                {
                                    appendRecord(weaponSlots[cell]);
                                }
                            }
                            break;
                        }
                    }
                }else
                {
                    pageItems = null;
                    int length=0;
                    for(byte cell=0;cell<armorSlots.length;cell++)
                    {
                        // Armour bands run from 31 to 50, one band for each slotIndex from 1 to 4.
                        // Any other slotIndex adds nothing.
                        byte level=(byte) (armorSlots[cell][0] >> 8);
                        switch (slotIndex)
                        {
                            case 1:
                            {
                                if(level>=31 && level<=35)
                                {   
                                    appendRecord(armorSlots[cell]);
                                }
                            }
                            break;
                            case 2:
                            {
                                if(level>=36 && level<=40)
                                {
                                    appendRecord(armorSlots[cell]);
                                }
                            }
                            break;
                            case 3:
                            {
                                if(level>=41 && level<=45)
                                {
                                    appendRecord(armorSlots[cell]);
                                }
                            }
                            break;
                            case 4:
                            {
                                if(level>=46 && level<=50)
                                {
                                    appendRecord(armorSlots[cell]);
                                }
                            }
                            break;
                        }
                    }
                }
                
                break;
            }
        }
    }

}
