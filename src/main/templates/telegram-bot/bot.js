// A Telegram bot that answers each message with the same text, by long polling the Bot API.
const token = process.env.BOT_TOKEN || '';
if (!/^\d+:[\w-]+$/.test(token)) {
  console.error('BOT_TOKEN is not a Telegram bot token. Ask @BotFather for one.');
  process.exit(1);
}
const api = `https://api.telegram.org/bot${token}`;

async function call(method, body) {
  const res = await fetch(`${api}/${method}`, {
    method: 'POST',
    headers: { 'content-type': 'application/json' },
    body: JSON.stringify(body),
  });
  const json = await res.json();
  if (!json.ok) throw new Error(json.description || `${method} failed`);
  return json.result;
}

async function main() {
  let offset = 0;
  console.log('Bot is listening');
  for (;;) {
    try {
      for (const update of await call('getUpdates', { offset, timeout: 30 })) {
        offset = update.update_id + 1;
        const message = update.message;
        if (message && message.text) await call('sendMessage', { chat_id: message.chat.id, text: message.text });
      }
    } catch (e) {
      console.error(e.message);
      await new Promise((resolve) => setTimeout(resolve, 5000));
    }
  }
}

main();
