/*
 * Drives player-facing payment requests: creating single or split requests, listing them,
 * accepting, declining or cancelling them, blocking requesters, and setting spending limits. Typed
 * subcommands enter through command. It checks the sender, storage and feature switches, parses
 * arguments and hands persistence to PaymentDesk. Failures travel as IOException message codes
 * that known and errorKey turn into language keys. The dialog screens rebuild themselves after
 * each click, and many buttons go back through plugin.dispatch with "economy" arguments, so dialog
 * actions get the same checks as typed commands. Accepting takes two steps: "requests accept" only
 * opens confirm's dialog, and points move when its button is pressed.
 */
package local.xpeconomy;

import Vystorm.vystorm_core.API;
import Vystorm.vystorm_core.compat.dialog.DialogBody;
import Vystorm.vystorm_core.compat.dialog.DialogButton;
import Vystorm.vystorm_core.compat.dialog.DialogInput;
import Vystorm.vystorm_core.compat.dialog.DialogRequest;
import Vystorm.vystorm_core.lang.Lang;

import java.io.IOException;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

final class PaymentCommands {
    private final XPVaultEconomy plugin;
    private final API core;
    private final PaymentDesk desk;
    private final Lang lang;
    PaymentCommands(XPVaultEconomy plugin, API core, PaymentDesk desk){this.plugin=plugin;this.core=core;this.desk=desk;lang=plugin.lang();}

    /**
     * Returns false only for an unrecognised action, and true otherwise, even when an error
     * message was sent. The checks run in order: player sender, readable storage, then the
     * payments switch for the actions that can move points.
     */
    boolean command(CommandSender sender, String action, String[] args){
        if(!(sender instanceof Player p)){lang.send(sender,"common.players-only");return true;}
        if(!desk.readable()){lang.send(p,"requests.error.storage");return true;}
        // needsPayments covers request, split and "requests accept", so listing, declining,
        // cancelling, blocking and limits keep working with payments switched off.
        if(needsPayments(action,args)&&!XPVaultEconomy.enabled(plugin,Feature.PAYMENTS)){lang.send(p,"feature-needs","switch",Feature.PAYMENTS.path,"name",lang.plain(p,Feature.PAYMENTS.label()));return true;}
        try{
            switch(action){
                case "request", "split" -> {
                    // Layouts are "request <name> <amount> <purpose...>" and "split <total>
                    // <name,name,...> <purpose...>". The purpose is every argument from index 2
                    // joined by spaces, so "split 90 a,b,c rent due" gives total 90, names a, b
                    // and c, and purpose "rent due".
                    if(args.length<3)throw new IOException("usage");
                    boolean split=action.equals("split");
                    // The -1 limit keeps trailing empty pieces, so "a,b," yields an empty third
                    // name that still goes through the account lookup below.
                    long total=amount(args[split?0:1]); String[] names=args[split?1:0].split(",",-1);
                    // A split may name at most 16 payers, and a plain request exactly one.
                    if(names.length>16||!split&&names.length!=1)throw new IOException("invalid");
                    java.util.List<UUID>ids=new java.util.ArrayList<>();
                    for(String name:names){
                        OfflinePlayer target=plugin.resolveKnownPlayer(name);
                        // One unknown name or missing account aborts the whole command before any
                        // request is created.
                        if(target==null||!plugin.hasAccount(target.getUniqueId()))throw new IOException("account");
                        ids.add(target.getUniqueId());
                    }
                    int count=create(p,ids,total,String.join(" ",java.util.Arrays.copyOfRange(args,2,args.length)));
                    lang.send(p,"requests.created","count",count,"amount",plugin.formatPoints(p,total));
                }
                case "requests" -> {
                    // Malformed ids make UUID.fromString throw IllegalArgumentException, which the
                    // handler below reports as an invalid-input message.
                    if(listsRequests(args))list(p,1);
                    else if(args.length==2&&args[0].equalsIgnoreCase("accept"))confirm(p,UUID.fromString(args[1]));
                    else if(args.length==2&&args[0].equalsIgnoreCase("decline")){desk.decline(p.getUniqueId(),UUID.fromString(args[1]));lang.send(p,"requests.declined");}
                    else if(args.length==2&&args[0].equalsIgnoreCase("cancel")){desk.cancel(p.getUniqueId(),UUID.fromString(args[1]));lang.send(p,"requests.cancelled");}
                    else throw new IOException("usage");
                }
                case "requestblock" -> {
                    // The switch word is matched without regard to case, and only "on" and "off"
                    // are accepted.
                    if(args.length!=2||(!args[1].equalsIgnoreCase("on")&&!args[1].equalsIgnoreCase("off")))throw new IOException("usage");
                    OfflinePlayer target=plugin.resolveKnownPlayer(args[0]); if(target==null)throw new IOException("account");
                    desk.block(p.getUniqueId(),target.getUniqueId(),args[1].equalsIgnoreCase("on")); lang.send(p,"requests.saved");
                }

                case "limits" -> {
                    // Two numbers store new single and daily limits before the current values are
                    // shown, while no arguments only shows them.
                    if(args.length==2)desk.limits(p.getUniqueId(),amount(args[0]),amount(args[1]));
                    else if(args.length!=0)throw new IOException("usage");
                    PaymentDesk.Limit limit=desk.limit(p.getUniqueId());
                    lang.send(p,"requests.limits","single",limit.single(),"daily",limit.daily(),"spent",limit.spent());
                }
                default -> { return false; }
            }
        }catch(IOException ex){error(p,ex);}catch(IllegalArgumentException ex){lang.send(p,"requests.error.invalid");}
        return true;
    }
    /**
     * Asks the desk to split the total across the payers and notifies each payer who is online;
     * offline payers get no message here. The returned count is the number of rows the desk
     * produced, which the caller shows to the payee.
     */
    private int create(Player payee,java.util.List<UUID>payers,long total,String purpose)throws IOException{
        java.util.List<PaymentDesk.Request>rows=desk.split(payee.getUniqueId(),payers,total,purpose);
        for(PaymentDesk.Request row:rows){Player recipient=plugin.player(row.payer()).getPlayer();if(recipient!=null)lang.send(recipient,"requests.received","player",payee.getName(),"amount",plugin.formatPoints(recipient,row.amount()),"purpose",row.purpose());}
        return rows.size();
    }
    /**
     * Carries success, a language key and its placeholder pairs, so callers that render messages
     * themselves can reuse the command checks.
     */
    record Outcome(boolean ok,String key,Object...placeholders){}
    /**
     * Non-command entry point that reports through an Outcome instead of sending messages. The
     * checks run in order: permission, the requests switch, storage, then payments. Errors are
     * mapped to the same keys command would use.
     */
    Outcome request(Player payee,UUID targetId,String targetName,String rawAmount,String purpose){
        if(!payee.hasPermission("xpeconomy.pay"))return new Outcome(false,"common.no-permission");
        if(!XPVaultEconomy.enabled(plugin,Feature.REQUESTS))return new Outcome(false,"feature-off");
        if(!desk.readable())return new Outcome(false,"requests.error.storage");
        if(!XPVaultEconomy.enabled(plugin,Feature.PAYMENTS))return new Outcome(false,"feature-needs","switch",Feature.PAYMENTS.path,"name",lang.plain(payee,Feature.PAYMENTS.label()));
        try{
            long total=amount(rawAmount==null?"":rawAmount.trim());
            // A given targetId takes precedence over targetName, and a missing or blank name
            // leaves target null, which becomes the account error.
            OfflinePlayer target=targetId!=null?plugin.player(targetId):(targetName==null||targetName.isBlank()?null:plugin.resolveKnownPlayer(targetName.trim()));
            if(target==null||!plugin.hasAccount(target.getUniqueId()))throw new IOException("account");
            int count=create(payee,java.util.List.of(target.getUniqueId()),total,purpose==null?"":purpose.trim());
            return new Outcome(true,"requests.created","count",count,"amount",plugin.formatPoints(payee,total));
        }catch(IOException ex){return new Outcome(false,errorKey(known(ex.getMessage())));}catch(IllegalArgumentException ex){return new Outcome(false,"requests.error.invalid");}
    }
    /**
     * Shows an intro plus amount and purpose fields for a fixed target name.
     */
    void openRequest(Player player,String target){
        java.util.List<DialogBody>body=java.util.List.of(DialogBody.plainMessage(lang.component(player,"requests.dialog-intro","player",target)));
        java.util.List<DialogInput>inputs=java.util.List.of(
                DialogInput.text("amount",lang.component(player,"transfer.amount","currency",plugin.currencyName(lang.language(player),false))).maxLength(16).build(),
                DialogInput.text("purpose",lang.component(player,"requests.dialog-purpose")).maxLength(80).build());
        // The send button replays the typed request command with the purpose as one argument, so
        // spaces inside it survive, and an empty purpose still passes the three-argument check.
        DialogButton send=new DialogButton(lang.component(player,"requests.dialog-send"),(p,response)->{
            if(!p.hasPermission("xpeconomy.pay")){lang.send(p,"common.no-permission");return;}
            String amount=String.valueOf(response.getText("amount")).trim();
            String purpose=String.valueOf(response.getText("purpose")).trim();
            command(p,"request",new String[]{target,amount,purpose});
        });
        // The dialog is kept only while the player is online and the owning plugin is enabled;
        // closing it does nothing.
        core.dialogs().open(plugin.owner(),player,new DialogRequest(lang.component(player,"requests.dialog-title","player",target),body,inputs,java.util.List.of(send),p->p.isOnline()&&plugin.owner().isEnabled(),()->{}));
    }
    /**
     * && binds tighter than ||, so this reads request, or split, or ("requests" with a first
     * argument of accept).
     */
    static boolean needsPayments(String action,String[]args){return action.equals("request")||action.equals("split")||action.equals("requests")&&args.length>=1&&args[0].equalsIgnoreCase("accept");}
    /**
     * True for no arguments or the single word "list", in any case.
     */
    static boolean listsRequests(String[]args){return args.length==0||args.length==1&&args[0].equalsIgnoreCase("list");}
    /**
     * Integer.MAX_VALUE is passed as the cap, and a null parse result becomes the "invalid" code.
     */
    private static long amount(String raw)throws IOException{Long value=EconomySettings.parseCommandAmount(raw,Integer.MAX_VALUE);if(value==null)throw new IOException("invalid");return value;}
    /**
     * Lists the player's requests five per page, with action buttons only on open rows. Page
     * navigation, the split button and back are added after the rows.
     */
    private void list(Player player,int requested){
        if(!allowed(player,Feature.REQUESTS))return;
        java.util.List<PaymentDesk.Request>rows=desk.requests(player.getUniqueId());
        MenuPage page=new MenuPage(requested,rows.size(),5);
        java.util.List<DialogBody>body=new java.util.ArrayList<>();
        java.util.List<DialogButton>buttons=new java.util.ArrayList<>();
        // The empty message depends on the whole list, not on the page, so it never appears on a
        // later empty page.
        if(rows.isEmpty())body.add(DialogBody.plainMessage(lang.component(player,"requests.empty")));
        for(PaymentDesk.Request row:page.rows(rows)){
            // A stored OPEN row whose expiry has been reached shows as expired; for example,
            // expires 1000 and a current time of 1000 gives "expired" because the test is >=.
            // Other states use the lowercased enum name.
            String state=row.status()==PaymentDesk.Status.OPEN&&System.currentTimeMillis()>=row.expires()?"expired":row.status().name().toLowerCase(java.util.Locale.ROOT);
            Component line=lang.component(player,"requests.row","payer",plugin.displayName(plugin.player(row.payer())),"payee",plugin.displayName(plugin.player(row.payee())),"amount",plugin.formatPoints(player,row.amount()),"purpose",row.purpose(),"state",lang.component(player,stateKey(state)));
            body.add(DialogBody.plainMessage(line));
            if(!state.equals("open"))continue;
            // As payer the player may accept (only while payments are on) or decline; as payee the
            // player may only cancel.
            if(row.payer().equals(player.getUniqueId())){
                if(plugin.on(Feature.PAYMENTS))requestButton(player,buttons,row,"accept",page.number());
                requestButton(player,buttons,row,"decline",page.number());
            }else requestButton(player,buttons,row,"cancel",page.number());
        }
        page.navigate(buttons,lang,player,n->list(player,n));
        // Starts the split form with nobody selected and empty fields.
        if(plugin.on(Feature.PAYMENTS))buttons.add(new DialogButton(lang.component(player,"qol.split"),(p,r)->splitForm(p,java.util.List.of(),"","")));
        buttons.add(MenuButtons.back(core,plugin::openAccount));
        dialog(player,"client.panel-more-requests",body,java.util.List.of(),buttons);
    }
    /**
     * Each button label names the other party, the purpose and the amount, so buttons on one page
     * can be told apart.
     */
    private void requestButton(Player player,java.util.List<DialogButton>buttons,PaymentDesk.Request row,String action,int page){
        UUID other=row.payer().equals(player.getUniqueId())?row.payee():row.payer();
        Component label=lang.component(player,"requests."+action).append(net.kyori.adventure.text.Component.space()).append(net.kyori.adventure.text.Component.text(plugin.displayName(plugin.player(other))+" · "+row.purpose()+" · "+plugin.formatPoints(player,row.amount())));
        // Runs the matching typed command. Every action except accept then reopens the list at the
        // same page, because accept opens its own confirmation dialog.
        buttons.add(new DialogButton(label,(p,r)->{plugin.dispatch(p,"economy",new String[]{"requests",action,row.id().toString()});if(!action.equals("accept"))list(p,page);}));
    }
    private void dialog(Player player,String title,java.util.List<DialogBody>body,java.util.List<DialogInput>inputs,java.util.List<DialogButton>buttons){
        core.dialogs().open(plugin.owner(),player,new DialogRequest(lang.component(player,title),body,inputs,buttons,p->p.isOnline()&&plugin.owner().isEnabled(),()->{}));
    }
    /**
     * Sends a message for the first failing check, permission before the feature switch.
     */
    private boolean allowed(Player player,Feature feature){if(!player.hasPermission("xpeconomy.pay")){lang.send(player,"common.no-permission");return false;}if(!plugin.on(feature)){lang.send(player,"feature-off");return false;}return true;}
    /**
     * The form carries its state through its parameters (selected payers, typed total and
     * purpose), so each reopening restores what was entered. With a player picker, payers are
     * chosen there; without one, they are typed as comma-separated names.
     */
    private void splitForm(Player player,java.util.List<UUID>selected,String total,String purpose){
        if(!allowed(player,Feature.REQUESTS)||!allowed(player,Feature.PAYMENTS))return;
        java.util.List<DialogInput>inputs=new java.util.ArrayList<>();
        inputs.add(DialogInput.text("total",lang.component(player,"qol.total")).initial(total).maxLength(16).build());
        inputs.add(DialogInput.text("purpose",lang.component(player,"requests.dialog-purpose")).initial(purpose).maxLength(80).build());
        java.util.List<String>names=selected.stream().map(id->plugin.displayName(plugin.player(id))).toList();
        java.util.List<DialogBody>body=new java.util.ArrayList<>();java.util.List<DialogButton>buttons=new java.util.ArrayList<>();
        boolean picker=plugin.playerPickerAvailable();
        if(picker){
            if(!names.isEmpty())body.add(DialogBody.plainMessage(Component.text(String.join(", ",names))));
            buttons.add(new DialogButton(lang.component(player,"qol.players"),(p,r)->{
                // The typed values are read before the picker opens, so they come back when the
                // picker returns the new selection.
                String enteredTotal=r.getText("total"),enteredPurpose=r.getText("purpose");
                EconomyPicks.split(core,plugin,p,selected,ids->splitForm(p,ids,enteredTotal,enteredPurpose));
            }));
        }else inputs.add(DialogInput.text("players",lang.component(player,"qol.payer-names")).initial(String.join(",",names)).maxLength(271).build());
        buttons.add(new DialogButton(lang.component(player,"qol.preview"),(p,r)->{try{
            // without the picker the names field already lists the selected players
            java.util.List<UUID>ids=picker?new java.util.ArrayList<>(selected):new java.util.ArrayList<>();
            // Every typed name must resolve to an account, otherwise the account error is shown
            // and no preview opens.
            if(!picker)for(String name:r.getText("players").split(",",-1)){OfflinePlayer target=plugin.resolveKnownPlayer(name.trim());if(target==null||!plugin.hasAccount(target.getUniqueId()))throw new IOException("account");ids.add(target.getUniqueId());}
            // The purpose is passed untrimmed, and a blank one is rejected in the preview.
            splitPreview(p,ids,amount(r.getText("total")),r.getText("purpose"));
        }catch(IOException ex){error(p,ex);}}));
        buttons.add(MenuButtons.back(core,p->list(p,1)));
        dialog(player,"qol.split",body,inputs,buttons);
    }
    /**
     * Shows the share each payer would owe before anything is created. Shares are computed before
     * the purpose check, so an error from PaymentDesk.shares takes precedence over a missing
     * purpose.
     */
    private void splitPreview(Player player,java.util.List<UUID>ids,long total,String purpose)throws IOException{
        java.util.Map<UUID,Long>shares=PaymentDesk.shares(player.getUniqueId(),ids,total);
        if(purpose==null||purpose.isBlank())throw new IOException("purpose");
        java.util.List<DialogBody>body=new java.util.ArrayList<>();body.add(DialogBody.plainMessage(Component.text(purpose)));
        shares.forEach((id,share)->body.add(DialogBody.plainMessage(Component.text(plugin.displayName(plugin.player(id))+" · "+plugin.formatPoints(player,share)))));
        // The send button repeats the permission, switch and account checks because they can
        // change while the preview is open. It then creates the requests from the same total and
        // shows the list at page 1.
        DialogButton send=new DialogButton(lang.component(player,"requests.dialog-send"),(p,r)->{
            if(!allowed(p,Feature.REQUESTS)||!allowed(p,Feature.PAYMENTS))return;
            try{for(UUID id:ids)if(!plugin.hasAccount(id))throw new IOException("account");
                int count=create(p,ids,total,purpose);lang.send(p,"requests.created","count",count,"amount",plugin.formatPoints(p,total));list(p,1);
            }catch(IOException ex){error(p,ex);}
        });
        // Back reopens the form with the same payers and the total as text, so nothing needs
        // retyping.
        dialog(player,"qol.split",body,java.util.List.of(),java.util.List.of(send,MenuButtons.back(core,p->splitForm(p,ids,Long.toString(total),purpose))));
    }
    /**
     * Builds the limits section only while LIMITS is on and the block section only while REQUESTS
     * is on. The search text and page number are carried into every reopening.
     */
    void settings(Player player,String search,int requested){
        if(!player.hasPermission("xpeconomy.pay")){lang.send(player,"common.no-permission");return;}
        if(!desk.readable()){lang.send(player,"requests.error.storage");return;}
        java.util.List<DialogBody>body=new java.util.ArrayList<>();
        java.util.List<DialogInput>inputs=new java.util.ArrayList<>();
        java.util.List<DialogButton>buttons=new java.util.ArrayList<>();
        if(plugin.on(Feature.LIMITS)){
            PaymentDesk.Limit limit=desk.limit(player.getUniqueId());
            body.add(DialogBody.plainMessage(lang.component(player,"requests.limits","single",limit.single(),"daily",limit.daily(),"spent",limit.spent())));
            // A daily limit of 0 is shown as ∞. Otherwise the remainder is floored at zero; for
            // example, daily 500 and spent 620 shows 0 rather than -120.
            body.add(DialogBody.plainMessage(lang.component(player,"qol.remaining","amount",limit.daily()==0?"∞":plugin.formatPoints(player,Math.max(0,limit.daily()-limit.spent())))));
            inputs.add(DialogInput.text("single",lang.component(player,"qol.single")).initial(Long.toString(limit.single())).maxLength(10).build());
            inputs.add(DialogInput.text("daily",lang.component(player,"treasury.daily")).initial(Long.toString(limit.daily())).maxLength(10).build());
            // Saving goes through the typed limits command, so bad numbers get the same messages.
            // The screen then reopens at the same search and page.
            buttons.add(new DialogButton(lang.component(player,"qol.save-limits"),(p,r)->{
                plugin.dispatch(p,"economy",new String[]{"limits",r.getText("single"),r.getText("daily")});settings(p,search,requested);}));
        }
        if(plugin.on(Feature.REQUESTS)){
            inputs.add(DialogInput.text("query",lang.component(player,"qol.block-name")).initial(search).maxLength(36).build());
            // Searching reopens at page 1 with the trimmed query as the filter.
            buttons.add(new DialogButton(lang.component(player,"qol.search"),(p,r)->settings(p,r.getText("query").trim(),1)));
            buttons.add(new DialogButton(lang.component(player,"qol.block"),(p,r)->{
                // The query field doubles as the name to block, and the search is cleared
                // afterwards.
                plugin.dispatch(p,"economy",new String[]{"requestblock",r.getText("query").trim(),"on"});settings(p,"",1);}));
            // Blocked players are filtered by a case-insensitive substring of their display name,
            // where an empty search matches everyone. They are sorted case-insensitively and shown
            // six per page.
            java.util.List<OfflinePlayer>blocked=desk.blocked(player.getUniqueId()).stream().map(plugin::player)
                    .filter(target->plugin.displayName(target).toLowerCase(java.util.Locale.ROOT).contains(search.toLowerCase(java.util.Locale.ROOT)))
                    .sorted(java.util.Comparator.comparing(plugin::displayName,String.CASE_INSENSITIVE_ORDER)).toList();
            MenuPage page=new MenuPage(requested,blocked.size(),6);
            for(OfflinePlayer target:page.rows(blocked))buttons.add(new DialogButton(lang.component(player,"qol.unblock","player",plugin.displayName(target)),(p,r)->{
                // Unblocking calls the desk directly rather than dispatching a command, so it
                // repeats the permission and switch check itself.
                if(!allowed(p,Feature.REQUESTS))return;
                try{desk.block(p.getUniqueId(),target.getUniqueId(),false);settings(p,search,requested);}catch(IOException ex){error(p,ex);}}));
            page.navigate(buttons,lang,player,n->settings(player,search,n));
        }
        buttons.add(MenuButtons.back(core,plugin::openAccount));
        dialog(player,"qol.settings",body,inputs,buttons);
    }

    /**
     * Looks up the request among those addressed to this player, and an absent, closed or expired
     * one gives the not-open error. Transfer rules and balance are checked before a preview of the
     * points and level change is shown, and nothing moves until the button is pressed.
     */
    private void confirm(Player player, UUID id) throws IOException {
        PaymentDesk.Request row = desk.incoming(player.getUniqueId(), id).orElseThrow(() -> new IOException("not-open"));
        if(row.status()!=PaymentDesk.Status.OPEN||System.currentTimeMillis()>=row.expires())throw new IOException("not-open");
        long before=plugin.balance(player);OfflinePlayer target=plugin.player(row.payee());
        Component problem=plugin.checkTransfer(player,target,row.amount());
        if(problem!=null){core.compat().platform().sendMessage(player,problem);return;}
        // Balance is checked only after checkTransfer, so any transfer problem is reported first.
        if(before<row.amount()){lang.send(player,"error.insufficient","currency",plugin.currencyName(lang.language(player),false));return;}
        XpPaymentPreview preview=XpPaymentPreview.of(before,row.amount());
        java.util.List<DialogBody> body=java.util.List.of(
                DialogBody.plainMessage(lang.component(player,"requests.confirm","player",plugin.displayName(target),
                        "amount",plugin.formatPoints(player,row.amount()),"purpose",row.purpose())),
                DialogBody.plainMessage(lang.component(player,"requests.preview","before",before,"after",preview.after(),
                        "levelBefore",preview.currentLevel(),"levelAfter",preview.projectedLevel())));
        // The balance is read again at click time because it may have changed while the dialog was
        // open.
        DialogButton button=new DialogButton(lang.component(player,"transfer.confirm"),(payer,response)->{
            if(!allowed(payer,Feature.REQUESTS)||!allowed(payer,Feature.PAYMENTS))return;
            try {
                if(plugin.balance(payer)<row.amount()){lang.send(payer,"error.insufficient","currency",plugin.currencyName(lang.language(payer),false));return;}
                // The request is claimed before the transfer, so a claim error stops the click
                // before any points move and is shown through error.
                desk.claim(payer.getUniqueId(),id);
                Component failure=plugin.transfer(payer,target,row.amount(),lang.language(payer),id);
                // the transfer already ran, so a failed save leaves the request for manual review
                try{desk.finish(id,failure==null);}
                catch(IOException saveFailure){
                    plugin.owner().getLogger().warning("Payment request "+id+" remains PROCESSING; verify the transfer before any manual resolution.");
                    lang.send(payer,"requests.review");return;
                }
                // On a failed transfer the retry hint appears only while the request has not
                // expired.
                if(failure!=null){
                    core.compat().platform().sendMessage(payer,failure);
                    if(System.currentTimeMillis()<row.expires())lang.send(payer,"requests.retry");
                }else lang.send(payer,"requests.paid");
            }catch(IOException ex){error(payer,ex);}
            catch(RuntimeException failure){
                plugin.owner().getLogger().warning("Payment request "+id+" requires manual review after "+failure.getClass().getSimpleName());
                lang.send(payer,"requests.review");
            }
        });
        core.dialogs().open(plugin.owner(),player,new DialogRequest(lang.component(player,"transfer.confirm-title"),body,java.util.List.of(),java.util.List.of(button),p->p.isOnline()&&plugin.owner().isEnabled(),()->{}));
    }
    /**
     * Turns an error code into a language key, and any code it does not list, "storage" included,
     * falls to the storage key.
     */
    static String errorKey(String code){return switch(code){
        case "usage"->"requests.error.usage";case "invalid"->"requests.error.invalid";case "account"->"requests.error.account";case "purpose"->"requests.error.purpose";
        case "inbox-full"->"requests.inbox-full";case "server-capacity"->"requests.server-capacity";case "capacity"->"requests.error.capacity";case "rate"->"requests.error.rate";
        case "blocked"->"requests.error.blocked";case "not-open"->"requests.error.not-open";case "single"->"requests.error.single";case "daily"->"requests.error.daily";default->"requests.error.storage";};}
    /**
     * Any state not listed here, such as processing, shows the processing label.
     */
    private static String stateKey(String state){return switch(state){case "open"->"requests.state.open";case "paid"->"requests.state.paid";case "declined"->"requests.state.declined";case "cancelled"->"requests.state.cancelled";case "failed"->"requests.state.failed";case "expired"->"requests.state.expired";default->"requests.state.processing";};}
    private void error(Player p, IOException ex) { lang.send(p, errorKey(known(ex.getMessage()))); }
    // unknown error codes are reported as storage errors
    private static String known(String code){return java.util.Set.of("usage","invalid","account","purpose","capacity","inbox-full","server-capacity","rate","blocked","not-open","single","daily").contains(code==null?"":code)?code:"storage";}
}
