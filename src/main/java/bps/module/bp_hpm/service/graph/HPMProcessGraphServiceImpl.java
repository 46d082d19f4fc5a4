/*
 * Builds a swimlane layout of a process's activity templates for display. Blocks are activity
 * templates, and lanes are the positions, users, variables, manager levels or owner allowed to act
 * on them. getGraph finds the start template, and buildGraph walks the actions depth-first,
 * filling shared lane and block maps keyed by code. normalize then pushes linked blocks off their
 * parent's row, and markBlockStatuses copies each activity's status onto its block. Finally
 * getGraph numbers lanes as columns, fits blocks into sub-row slots so no two share a cell, and
 * renumbers the used rows from 1.
 */
package bps.module.bp_hpm.service.graph;

import bps.core.repository.CommonRepository;
import bps.core.util.BPException;
import bps.core.util.StringUtils;
import bps.module.admin.model.User;
import bps.module.bp.model.Activity;
import bps.module.bp.model.Process;
import bps.module.bp.service.ProcessService;
import bps.module.bp_hpm.model.HPMAction;
import bps.module.bp_hpm.model.HPMActivityTemplate;
import bps.module.bp_hpm.model.HPMActivityTemplateAttribute;
import bps.module.bp_hpm.repository.HPMActivityTemplateRepository;
import bps.module.bp_hpm.service.HPMProcessService;
import bps.module.org.model.Position;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class HPMProcessGraphServiceImpl implements HPMProcessGraphService {
    @Autowired
    HPMProcessService hpmProcessService;

    @Autowired
    ProcessService processService;

    @Autowired
    HPMActivityTemplateRepository hpmActivityTemplateRepository;

    @Autowired
    CommonRepository commonRepository;

    /**
     * Recursively adds activityTemplate and everything reachable through its actions' next
     * activities, with row as the depth from the start, which is 1. A template already in blocks
     * is skipped. That ends cycles, and a block reached by several paths keeps the row of its
     * first visit.
     */
    private void buildGraph(HPMActivityTemplate activityTemplate, String ownerLane, Map<String, Lane> lanes, Map<String, Block> blocks, int row){
        Block block = blocks.get(activityTemplate.getName());
        if(block == null){
            block = new Block();
            block.setRow(row);
            block.setCode(activityTemplate.getName());
            block.setActivityTemplate(activityTemplate);
            blocks.put(block.getCode(), block);
            if(block.getRow() < row){
                block.setRow(row);
            }
        } else {
            return;
        }
        boolean noPermissions = true;
        if(activityTemplate.getPositions() != null) {
            for (Position position : activityTemplate.getPositions()) {
                noPermissions = false;
                // Lanes are shared across blocks by key, so two templates that allow the same
                // position land in one lane.
                Lane lane = lanes.get(position.getCode());
                if (lane == null) {
                    lane = new Lane();
                    lane.setTitle(position.getTitle());
                    lane.setCode(position.getCode());
                    lanes.put(position.getCode(), lane);
                }
                block.getLanes().add(lane);
            }
        }
        if(activityTemplate.getUsers() != null) {
            for (User user : activityTemplate.getUsers()) {
                noPermissions = false;
                // User lanes are keyed "USER" plus the user id, which keeps them apart from
                // position codes.
                Lane lane = lanes.get("USER"+user.getId());
                if (lane == null) {
                    lane = new Lane();
                    lane.setTitle(user.getNameFL());
                    lane.setCode("USER"+user.getId());
                    lanes.put("USER"+user.getId(), lane);
                }
                block.getLanes().add(lane);
            }
        }

        //PERMITTED_USER_VARIABLE
        for(HPMActivityTemplateAttribute attr: activityTemplate.getAttributes("PERMITTED_USER_VARIABLE")){
            String variableName = attr.getsValue();
            // A positive lValue is appended to the name: sValue approver with lValue 2 gives lane
            // VAR_approver_2. Zero or a negative value leaves the bare name.
            if(attr.getlValue() > 0){
                variableName += "_" + attr.getlValue();
            }
            noPermissions = false;
            Lane lane = lanes.get("VAR_"+variableName);
            if (lane == null) {
                lane = new Lane();
                lane.setTitle(variableName);
                lane.setCode("VAR_"+variableName);
                lanes.put("VAR_"+variableName, lane);
            }
            block.getLanes().add(lane);
        }

        //UP
        if(activityTemplate.isPermittedForUp1()){
            noPermissions = false;
            Lane lane = lanes.get("UP1");
            if (lane == null) {
                lane = new Lane();
                lane.setTitle("Line Manager");
                lane.setCode("UP1");
                lanes.put("UP1", lane);
            }
            block.getLanes().add(lane);
        }
        if(activityTemplate.isPermittedForUp2()){
            noPermissions = false;
            Lane lane = lanes.get("UP2");
            if (lane == null) {
                lane = new Lane();
                lane.setTitle("Line Manager's Leader");
                lane.setCode("UP2");
                lanes.put("UP2", lane);
            }
            block.getLanes().add(lane);
        }

        //Owner
        if(ownerLane == null){
            if(block.getLanes().size() == 0){
                ownerLane = "OWNER";
            } else {
                ownerLane = block.getLanes().iterator().next().getCode();
            }
        }
        // An owner lane is added when the owner is permitted, when the activity type is empty, or
        // when no position, user, variable or manager rule gave the block a lane.
        if(activityTemplate.isPermittedForOwner() || StringUtils.isEmpty(activityTemplate.getActivityType()) || noPermissions) {
            Lane lane = lanes.get(ownerLane);
            if (lane == null) {
                lane = new Lane();
                lane.setTitle("Owner");
                lane.setCode(ownerLane);
                lanes.put(ownerLane, lane);
            }
            block.getLanes().add(lane);
        }


        for(HPMAction action: activityTemplate.getActions()){
            for(HPMActivityTemplate nextAT: action.getNextActivities()){
                // Each link names its target template and is labelled with the action name;
                // normalize later resolves the target through blocksMap.
                block.addLink(nextAT.getName(), action.getName());
                // Each successor goes one row deeper than this block, unless it was already built.
                buildGraph(nextAT, ownerLane, lanes, blocks, row + 1);
            }
        }
    }

    /**
     * Activities are matched to blocks by block code, which equals the template name. Activities
     * with no matching block are ignored, and a later activity overwrites an earlier one's status
     * on the same block.
     */
    private void markBlockStatuses(Process process, Map<String, Block> blocksMap) {
        //Marking statuses
        for(Activity activity: process.getActivities()){
            Block block = blocksMap.get(activity.getBlock());
            if(block != null){
                block.setStatus(activity.getStatus());
            }
        }
    }

    /**
     * Depth-first pass that moves a child down one row when it sits on the same row as its parent.
     * chain holds the blocks on the current recursion path, so a link back to one of them stops
     * there instead of looping.
     */
    private boolean normalize(Block block, Map<String, Block> blocksMap, List<Block> chain){
        if(chain.contains(block))
            return true;

        chain.add(block);
        boolean normalized = false;
        while (!normalized) {
            normalized = true;
            for (Link link : block.getLinks()) {
                Block child = blocksMap.get(link.getCode());
                // Only an equal row is changed; a child already on another row keeps it.
                if(block.getRow() == child.getRow()){
                    child.setRow(block.getRow() + 1);
                }
                if(!normalize(child, blocksMap, chain))
                    normalized = false;
            }
        }
        // Removing the block on the way out lets another path visit it again, and that visit may
        // push its children further down.
        chain.remove(block);

        return true;
    }

    @Override
    @Transactional
    public Graph getGraph(Long processId) throws BPException {
        // Fetches the process by id; its template id selects the start activity template.
        Process process = commonRepository.getStateful(Process.class, processId, "template");

        HPMActivityTemplate startActivityTemplate = hpmActivityTemplateRepository.findStartActivityTemplate(process.getTemplate().getId());
        Map<String, Lane> lanesMap = new HashMap<>();
        Map<String, Block> blocksMap = new HashMap<>();
        Map<Integer, List<Block>> rows = new TreeMap<>();
        // The start block goes on row 1, and ownerLane starts as null so buildGraph picks it.
        buildGraph(startActivityTemplate, null, lanesMap, blocksMap, 1);

        //Normalizing Rows
        normalize(blocksMap.get(startActivityTemplate.getName()), blocksMap, new ArrayList<>());

        markBlockStatuses(process, blocksMap);


        // Lane columns start at 1 and follow the HashMap's iteration order, which is not tied to
        // insertion order.
        List<Lane> lanes = new ArrayList<>(lanesMap.values());
        for(int i=0; i<lanes.size(); i++){
            lanes.get(i).setColumn(i + 1);
        }
        // A block is placed once for each lane it belongs to, and its col ends up as the column of
        // the last lane visited.
        for(Block block: blocksMap.values()){
            for(Lane lane: block.getLanes()){
                int index = lanes.indexOf(lane);
                block.setCol(index + 1);
                // Each graph row r owns keys r*100-99 through r*100 in the sorted rows map, and
                // the block takes the highest free key in its column. Two row-2 blocks in one lane
                // take keys 200 then 199, and since the map sorts ascending, the second is shown
                // above the first. If all 100 keys in that column are taken, the block is not
                // placed there.
                for(int j=0; j<100; j++){
                    List<Block> row = rows.get(block.getRow() * 100 - j);
                    if(row == null){
                        // Each new row holds one null per lane, so every row list is as long as
                        // the lane count and its index equals the column minus one; nulls stay as
                        // empty cells.
                        row = new ArrayList<>();
                        for(int i=0; i<lanes.size(); i++){
                            row.add(null);
                        }
                        rows.put(block.getRow() * 100 - j, row);
                    }
                    if(row.get(index) == null){
                        row.set(index, block);
                        break;
                    }
                }
            }
        }

        Graph result = new Graph();
        result.setLanes(lanes);

        // The sorted keys become consecutive row numbers from 1 with no gaps. A block placed in
        // several rows keeps the number of the last one.
        List<List<Block>> rowsList = new ArrayList<>(rows.values());
        int rowNum = 0;
        for(List<Block> row: rowsList){
            rowNum++;
            for(int i=0; i<row.size(); i++){
                if(row.get(i) != null){
                    row.get(i).setRow(rowNum);
                }
            }
        }

        result.setRows(rowsList);
        result.setBlocks(new ArrayList<>(blocksMap.values()));
        return result;
    }
}
