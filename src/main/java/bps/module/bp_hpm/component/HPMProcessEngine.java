package bps.module.bp_hpm.component;

import bps.core.application.ApplicationContextProvider;
import bps.core.module.MessageResources;
import bps.core.util.BPException;
import bps.core.util.BPException.WEP;
import bps.core.util.StringUtils;
import bps.module.admin.model.EventLogRecord;
import bps.module.admin.model.User;
import bps.module.admin.repository.EventLogRepository;
import bps.module.bp.model.Activity;
import bps.module.bp.model.Permission;
import bps.module.bp.model.ProcessAttribute;
import bps.module.bp.model.ProcessEngine;
import bps.module.bp.model.ProcessVariable;
import bps.module.bp_hpm.controller.view.HPMView;
import bps.module.bp_hpm.model.HPMAction;
import bps.module.bp_hpm.model.HPMActivityTemplate;
import bps.module.bp_hpm.model.HPMActivityTemplateAttribute;
import bps.module.bp_hpm.repository.HPMActivityTemplateRepository;
import bps.module.bp_hpm.service.HPMProcessService;
import bps.module.org.model.Position;
import bps.module.org.service.PositionsService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.persistence.EntityManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AssignableTypeFilter;
import org.springframework.stereotype.Component;
import org.springframework.validation.BindingResult;

/**
 * Процессор обработки процессов HPM
 * 
 * Ядро, которое управляет выходом процесса на нужный блок, на основе содержимого дипломатического блока и выполнения определенной активности в контексте одного или нескольких процессов
 */
@Component
@MessageResources(names = "bp_hpm_messages")
public class HPMProcessEngine implements ProcessEngine {
	public static final String id = "bp_hpm";
	
	public static String STATUS_IN_PROGRESS = "in_progress";
	public static String STATUS_CLOSED = "closed";
	public static String STATUS_CANCELLED = "cancelled";
	
	@Autowired HPMActivityTemplateRepository activityTemplateRepository;
	@Autowired HPMProcessService hpmProcessService;
	@Autowired PositionsService positionsService;
	@Autowired EventLogRepository eventLogRepository;
	
	
	@Override
	public String[] getProcessStatuses() {
		return new String[] {STATUS_IN_PROGRESS, STATUS_CLOSED, STATUS_CANCELLED};
	}

	@Override
	public String getId() {
		return id;
	}
	
	/**
	 * Процессоры обработки активностей по типу активности
	 */	
	Map<String, HPMActivityProcessor> processorsMap = new HashMap<String, HPMActivityProcessor>(); 	
	
	List<String> viewsList = new ArrayList<String>(); 	
	
	public HPMActivityProcessor getProcessor(String name){
		// The name is trimmed to match keys registered in init, which are also trimmed; a null
		// name throws.
		return processorsMap.get(name.trim());
	}
	
	public Collection<HPMActivityProcessor> getProcessors(){
		return processorsMap.values();
	}
			
	public List<String> getViews(){
		return viewsList;
	}
	
	/**
	 * Инициализация процессоров всех видов активностей на основе спринговых бинов - 
	 * находим все бины реализующие интерфейс HPMActivityProcessor 
	 * и регистрируем их по типу активности.
	 */
	@PostConstruct
	public void init(){
		Map<String, HPMActivityProcessor> processorBeans = ApplicationContextProvider.getApplicationContext().getBeansOfType(HPMActivityProcessor.class);
		for (HPMActivityProcessor processor : processorBeans.values()){
			// Two processors with the same trimmed activity type overwrite each other; the last
			// one returned by the context wins.
			processorsMap.put(processor.getActivityType().trim(), processor);
		}
		
		//  Проинициализировать список всех форм HPM
		ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AssignableTypeFilter(HPMView.class));
        for (BeanDefinition bd : scanner.findCandidateComponents("bps.module.bp_hpm.controller.view")) {
            try {
                // Each view is instantiated with its no-argument constructor only to read its id;
                // classes that fail to load or construct are left out of the list silently.
                Class<?> viewClass = Class.forName(bd.getBeanClassName());
				viewsList.add(((HPMView) viewClass.newInstance()).getId());
            } catch (Exception e) {
            }
        }
	}
	
	/**
	 * Промоделировать выполнение последовательности активностей, начиная с nextActivities
	 * 
	 * @param nextActivities
	 * @param process
	 * @param parameters
	 * @param user
	 * @param entityManager
	 * @throws BPException
	 */
	private void startNextActivities(List<HPMActivityTemplate> nextActivities, bps.module.bp.model.Process process, Map<String, Object> parameters, User user, EntityManager entityManager) throws BPException {
		// Recursive walk: each non-interactive activity is executed at once and its chosen
		// action's next activities are walked in turn, so a cycle of automatic activities in the
		// template never ends.
		for (HPMActivityTemplate at : nextActivities){
			// An empty activity type marks the end of the branch; it records FINISHED_CORRECTLY,
			// which onFinish checks before logging a warning.
			if (StringUtils.isEmpty(at.getActivityType())){
				ProcessAttribute pa = new ProcessAttribute();
				pa.setProcess(process);
				pa.setName("FINISHED_CORRECTLY");
				pa.setbValue(true);
				
				process.addAttribute(pa);
				continue;
			}
			
			HPMActivityProcessor processor = getProcessor(at.getActivityType());
			if (processor != null){
				// A non-interactive activity that cannot be performed is skipped entirely: no
				// activity is created and its branch is not followed.
				if (!processor.isInteractive() && !processor.canBePerformed(at, process)){
					// Если есть какие-то ограечения для автоматического выполнения активности - не выполняем ее
				}else{
					// Interactive activities are only created here and wait for a user; onAction
					// later resumes the walk from them.
					Activity a = this.createActivityFromTemplate(process, at);
					processor.onCreateActivityFromTemplate(at, a, process);
					// Если процессор не является интерактивным (не имеет своей формы обработки) - выполняем его действия
					if (!processor.isInteractive()){					
						// Посылаем в процессор вызов действия для встретившейся активности - например для автоматической активности
						// выполняем все действия. Интерактивная активность только создается
						processor.onAction(process, a, at, parameters, user, entityManager);
						
						// поскольку вызваный процессор не был интерактивным
						// переходим к рекурсивному вызову этого метода для следующих активностей выполненного действия
						for (HPMAction act : at.getActions()){
							// Если имя действия совпадает с действием, выполненным активностью
							if (act.getName() != null && act.getName().equals(a.getAction())){
								startNextActivities(act.getNextActivities(), process, parameters, user, entityManager);
							}
						}					
					}
				}
			}else{
				// An activity type with no registered processor aborts the whole walk, including
				// activities already added earlier in the loop.
				throw new BPException("HPM_ACTIVITY_PROCESSOR_NOT_FOUND", new WEP("PROCESSOR", at.getActivityType()));
			}
		}
	}
	
	@Override
	public int onAction(bps.module.bp.model.Process process, Activity activity, Map<String, Object> parameters, User user, EntityManager entityManager) throws BPException {
		int result = 0;
		
		// A set action with a start date still in the future is rejected; with no action chosen,
		// the future start date is not checked.
		if (activity.getAction() != null && activity.getStartDate() != null && activity.getStartDate().compareTo(new Date()) > 0){
			throw new BPException("ACTIVITY_CANNOT_BE_PROCESSED_BEFORE", new WEP("startDate", activity.getStartDate()));
		}
		
		// Ищем процессор нашей активности
		HPMActivityProcessor processor = getProcessor(activity.getType());
		if (processor == null){
			throw new BPException("HPM_ACTIVITY_PROCESSOR_NOT_FOUND", new WEP("processor", activity.getType()));
		}
		
		HPMActivityTemplate activityTemplate = null;
		if (processor.isVirtual()){
			activityTemplate = processor.getVirtualActivityTemplate(activity);
		}else{
			// Ищем в шаблоне нужную бизнес активность
			activityTemplate  = activityTemplateRepository.findActivityTemplate(process.getTemplate().getId(), activity.getBlock());
		}
		
		
		if (activityTemplate == null){
			throw new BPException("HPM_ACTIVITY_TEMPLATE_NOT_FOUND", new WEP("block", activity.getBlock()));
		}
		
		// Получаем дипломатический блок выполнения действия HPM, 
		// на основе которого будет начат переход к следующей активности и результат будет
		// существенно зависить от того, какой процессор был выбран и каков был  action
		HPMAction hpmAction = null;
		
		// If several actions share the name, the last match wins; a null action name on a template
		// action throws here.
		if (activityTemplate.getActions() != null){
			for (HPMAction a : activityTemplate.getActions()){
				if (a.getName().equals(activity.getAction())){
					hpmAction = a;
				}
			}
		}
		
		if (hpmAction == null && activity.getAction() != null){
			throw new BPException("HPM_ACTION_NOT_FOUND", new WEP("action", activity.getAction()));
		}
		
	
		result = processor.onAction(process, activity, activityTemplate, parameters, user, entityManager);
		
		
		// A processor result of 1 stops here, so no next activities are started for this action.
		if (result == 1){
			return result;
		}
		
		// переходим к следующей или следующим активностям, допустим что в итоге они все-таки могут оказаться одной или нулем
		if (hpmAction != null){
			startNextActivities(hpmAction.getNextActivities(), process, parameters, user, entityManager);
		}
		
		return result;
	}

	/**
	 * Создание новой активности процесса на основе шаблона активности (описания бизнес активности)
	 * @param process
	 * @param at
	 * @throws BPException 
	 */
	private Activity createActivityFromTemplate(bps.module.bp.model.Process process, HPMActivityTemplate at) throws BPException {
		Activity a = new Activity();
		a.setType(at.getActivityType());
		a.setBlock(at.getName());
		a.setProcess(process);
		
		a.setCreateDate(new Date());
		// Activities are attached to the process before permissions are built, so an exception
		// below still leaves the activity in the process list.
		if (process.getActivities() == null){
			process.setActivities(new ArrayList<Activity>());
		}
		process.getActivities().add(a);
		
		// Дополняем новую активность разрешениями ее выполнения
		List<Permission> permissions = new ArrayList<Permission>();
		
		for (HPMActivityTemplateAttribute attr : at.getAttributes("PERMITTED_USER_VARIABLE")){
			String variableName = attr.getsValue();
			ProcessVariable pv = process.getVariable(variableName);
			// Variables that are missing or hold no user add no permission and raise no error.
			if (pv != null && pv.getUser() != null){
				// A nonzero level means a leader of the variable's user: levels are tried from
				// lValue down to 1, e.g. lValue 3 tries 3, then 2, then 1, and the first leader
				// found is used.
				if (attr.getlValue() != null && attr.getlValue() != 0){
					// это означает добавление вышестоящего руководителя:
					// начиная с уровня attr.lValue спускаемся вниз по руководящей иерархии
					// и берем позицию первого найденного руководителя
					
					
					Position  leaderPosition = null;
					
					for (int i = attr.getlValue().intValue(); i >= 1; i-- ){
						leaderPosition = positionsService.getLeaderPositionOfUser(pv.getUser().getId(), i);
						
						if (leaderPosition != null){
							break;
						}					
					}
					
					if (leaderPosition != null){
						Permission per = new Permission();
	    				per.setAllow(1);
	    				per.setPosition(leaderPosition);
	    				per.setActivity(a);
		    			permissions.add(per);
					}else{
						// No leader at any level aborts activity creation.
						throw new BPException("HPM_UPPER_LEVEL_NOT_FOUND", new WEP("positionCode", pv.getUser().getFullName()));
					}
				}else{
					Permission per = new Permission();
	    			per.setAllow(1);
	    			per.setUser(pv.getUser());
	    			per.setActivity(a);
	    			permissions.add(per);
	    		}
			}
		}
		
		if (at.getPositions() != null){
			for (Position pos : at.getPositions()){
    			Permission per = new Permission();
    			per.setAllow(1);
    			per.setPosition(pos);
    			per.setActivity(a);
    			permissions.add(per);
    		}
		}
		
		if (at.getUsers() != null){
			for (User u : at.getUsers()){
    			Permission per = new Permission();
    			per.setAllow(1);
    			per.setUser(u);
    			per.setActivity(a);
    			permissions.add(per);
    		}
		}
		
		if (process.getInitiator() != null){
			if (at.isPermittedForOwner()){
    			Permission per = new Permission();
    			per.setAllow(1);
    			per.setUser(process.getInitiator());
    			per.setActivity(a);
    			permissions.add(per);
    		}
			
			// Up1 and Up2 both grant the same single position: the level-1 leader, falling back to
			// level 2 only when level 1 has none.
			if (at.isPermittedForUp1() || at.isPermittedForUp2()){
    			Position p = positionsService.getLeaderPositionOfUser(process.getInitiator().getId(), 1);
    			if (p == null){
    				p = positionsService.getLeaderPositionOfUser(process.getInitiator().getId(), 2);
    			}
    			
    			if (p != null){
    				Permission per = new Permission();
        			per.setAllow(1);
        			per.setPosition(p);
        			per.setActivity(a);
        			permissions.add(per);
    			}else{
    				throw new BPException("HPM_UPPER_LEVEL_NOT_FOUND", new WEP("positionCode", process.getInitiator().getFullName()));
    			}
    		}
		}else{
			// Every activity requires a process initiator, even when no owner or leader permission
			// is requested.
			throw new BPException("HPM_PROCESS_INITIATOR_NOT_FOUND", new WEP("process", process));
		}
		
		a.setPermissions(permissions);
		
		return a;
	}
	
	@Override
	public void onStart(bps.module.bp.model.Process process, String action, Map<String, Object> parameters, User user, EntityManager entityManager) throws BPException {
		// Находим первую активность процесса по шаблону
		HPMActivityTemplate activityTemplate = activityTemplateRepository.findStartActivityTemplate(process.getTemplate().getId());
		if (activityTemplate == null){
			throw new BPException("HPM_STARTING_ACTIVITY_TEMPLATE_NOT_FOUND", new WEP("template", process.getTemplate().getId()));
		}
		
		// Ищем процессор нашей активности
		HPMActivityProcessor activityProcessor = getProcessor(activityTemplate.getActivityType());
		if (activityProcessor == null){
			throw new BPException("HPM_ACTIVITY_PROCESSOR_NOT_FOUND", new WEP("PROCESSOR", activityTemplate.getActivityType()));
		}
		
		// Проверяем, может ли пользователь выполнить стартовую активность
		if (user != null && user.getId() != null){
			if (!hpmProcessService.checkUserCanPerformActivityTemplate(user.getId(), activityTemplate.getId())){
				throw new BPException("HPM_USER_CANNOT_START_PROCESS");
			}
		}
		
		process.setStatus(STATUS_IN_PROGRESS);
		
		Activity activity = createActivityFromTemplate(process, activityTemplate);
		activity.setStatus(1);
		activity.setProcessDate(new Date());
		activity.setTotalTime(0L);
		activity.setAction(action);
		activity.setUser(user);
		
		// The start activity is persisted before the processor runs, while later activities are
		// only added to the process.
		entityManager.persist(activity);
		
		// Посылаем в процессор вызов действия для стартовой активности
		activityProcessor.onAction(process, activity, activityTemplate, parameters, user, entityManager);

		HPMAction hpmAction = null;
		// Теперь необходимо выполнить действие, которое привело нас к следующей активности
		if (activityTemplate.getActions() != null){
			for (HPMAction r : activityTemplate.getActions()){
				// With a null action the first template action is taken; otherwise names are
				// compared ignoring case, unlike onAction, which compares exactly.
				if (action != null && !r.getName().equalsIgnoreCase(action)){
					continue;
				}
				
				hpmAction = r;
				break;
			}
		}
		
		if (hpmAction != null && hpmAction.getNextActivities() != null){
			startNextActivities(hpmAction.getNextActivities(), process, parameters, user, entityManager);
		}
	}

	
	@Override
	public void onFinish(bps.module.bp.model.Process process, EntityManager entityManager) {
		// A null status is left as it is, and a cancelled process keeps its status; any other
		// status becomes closed.
		if (process.getStatus() != null && !process.getStatus().equals(STATUS_CANCELLED)){
			process.setStatus(STATUS_CLOSED);
			
			// Проверяем атрибут корректного завершения процесса
			ProcessAttribute pa = process.getAttribute("FINISHED_CORRECTLY");
			// Если "корректность завершения" процесса еще не была проставлена в процессоре активности
			// то это означает, что какая-то ошибка привела к некорректности завершения процесса (возможно, был пустой, некорректный дипломатический блок шаблона)
			// Запишем предупреждение в журнал событий
			if (pa == null){
				EventLogRecord elr = new EventLogRecord();
				elr.setModuleId(HPMProcessEngine.id);
				elr.setType(1);
				elr.setDate(new Date());
				elr.setCode("HPM_WARNING_001");
				elr.setDescription("Process "+process.getId()+" "+process.getTitle()+" terminated unexpectedly. Probably the Process Template is incorrect.");
				eventLogRepository.save(elr, null);
			}
		}
	}

	@Override
	public String getActivityDescription(Activity activity) {
		if (activity == null){
			return null;
		}
		
		// Ищем процессор нашей активности
		HPMActivityProcessor processor = getProcessor(activity.getType());
		
		// Если процессор активности не был найден - возвращаем просто идинтификатор активности
		if (processor == null){
			return activity.getId()+"";
		}
		
		// Вызываем специализированный метод получения отображаемого названия активности
		String activityDescription = processor.getActivityDescription(activity);
		
		// Falls back to the id on both null and empty descriptions, so the caller gets text
		// whenever the activity exists.
		if (StringUtils.isEmpty(activityDescription)){
			activityDescription = activity.getId()+"";
		}
		
		return activityDescription;
	}

	public boolean describeException(BPException we, BindingResult errors) {
		// Without a message key the error code is prefixed with bp.exception. to form the message
		// code.
		if (we.getMessageKey() == null){
			errors.reject("bp.exception." + we.getCode(), we.getParams(), null);
		}else{
			we.describeException(errors);
		}
		
    	return true;
	}
	
}
