#!/usr/bin/env python3
"""Stand-in for the AI services (Gemini and Groq) -- NOT the real APIs.

A small local server for tests and offline runs of the app, which reaches it when the JVM property
dev.ai.base points here (AiClient.routed). Python 3 standard library only. It answers with the
request and response shapes the app writes and reads, computing each answer from the request:
chat replies built from the last user message (a JSON {"reply", "action"} when JSON was asked for,
with an action when the message asks for one), an HTML page built from a website brief, PCM audio
whose length follows the text, a PNG whose colours follow the prompt, and model lists.

A key passes when it has the real format -- Gemini "AIza" + 35 of [A-Za-z0-9_-], Groq "gsk_" + 52
letters or digits; a blank or other key gets HTTP 401.

    python3 stubs/ai_stub.py --port 8790      prints "ready" once it listens; runs until killed

Gemini:  GET  /v1beta/models[?pageSize=N&pageToken=T]
         POST /v1beta/models/{model}:generateContent   (text, JSON, HTML, media understanding,
                                                        image: responseModalities IMAGE,
                                                        TTS: responseModalities AUDIO)
         GET  /ws/google.ai.generativelanguage.v1beta.GenerativeService.BidiGenerateContent?key=K
                                                       (Live WebSocket)
Groq:    GET  /openai/v1/models
         POST /openai/v1/chat/completions
"""
import argparse
import array
import base64
import hashlib
import json
import math
import re
import struct
import sys
import threading
import time
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

GEMINI_KEY = re.compile(r"^AIza[0-9A-Za-z_\-]{35}$")
GROQ_KEY = re.compile(r"^gsk_[0-9A-Za-z]{52}$")
LIVE_PATH = "/ws/google.ai.generativelanguage.v1beta.GenerativeService.BidiGenerateContent"
WS_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"

# name -> (supported methods, output modalities)
GEMINI_MODELS = {
    "gemini-2.5-flash": (["generateContent", "countTokens"], {"TEXT"}),
    "gemini-2.5-flash-lite": (["generateContent", "countTokens"], {"TEXT"}),
    "gemini-2.5-pro": (["generateContent", "countTokens"], {"TEXT"}),
    "gemini-2.0-flash": (["generateContent", "countTokens"], {"TEXT"}),
    "gemini-2.5-flash-preview-tts": (["generateContent"], {"AUDIO"}),
    "gemini-2.5-pro-preview-tts": (["generateContent"], {"AUDIO"}),
    "gemini-2.5-flash-image": (["generateContent"], {"TEXT", "IMAGE"}),
    "gemini-live-2.5-flash-preview": (["bidiGenerateContent"], {"AUDIO"}),
    "gemini-2.0-flash-live-001": (["bidiGenerateContent"], {"AUDIO"}),
    "text-embedding-004": (["embedContent"], set()),
}
GROQ_MODELS = ["llama-3.3-70b-versatile", "llama-3.1-8b-instant", "openai/gpt-oss-120b", "qwen/qwen3-32b"]


# ---------------------------------------------------------------- answers computed from requests

def detect_action(text):
    """The phone action a message asks for, as {"type": ..., fields}, or None."""
    t = text.strip().rstrip(".!?")
    low = t.lower()
    if re.search(r"\b(website|web ?site|webpage|site)\b", low) and \
            re.search(r"\b(make|build|create|bana\w*|bna\w*)\b", low):
        m = re.search(r"\b(?:about|on|for|ke baare me\w*|ki|ka)\s+(.+)$", t, re.I)
        return {"type": "make_website", "brief": (m.group(1) if m else t).strip()}
    rules = [
        (r"^(?:please\s+)?open\s+(.+)$", "open_app", "app"),
        (r"^(.+?)\s+(?:kholo|khol do|open karo)$", "open_app", "app"),
        (r"^(?:please\s+)?call\s+(.+)$", "call", "contact"),
        (r"^(.+?)\s+ko\s+(?:call|phone)\b.*$", "call", "contact"),
        (r"^(?:please\s+)?play\s+(.+)$", "play_music", "query"),
        (r"^(.+?)\s+(?:bajao|chalao)$", "play_music", "query"),
        (r"^(?:please\s+)?search(?:\s+for)?\s+(.+)$", "search_web", "query"),
    ]
    for pat, typ, field in rules:
        m = re.match(pat, t, re.I)
        if m:
            return {"type": typ, field: m.group(1).strip()}
    if re.search(r"\b(go home|home screen)\b", low):
        return {"type": "go_home"}
    if re.search(r"\b(go back|peeche jao)\b", low):
        return {"type": "go_back"}
    return None


def assistant_name(system):
    m = re.search(r"You are ([^,.]+?)(?:,| a )", system or "")
    return m.group(1).strip() if m else "Assistant"


def chat_reply(system, text):
    """(reply, action) for one chat message."""
    action = detect_action(text)
    name = assistant_name(system)
    if action:
        what = ", ".join(f"{k}={v}" for k, v in action.items() if k != "type")
        return f"Ji, {action['type']} {what}".strip() + " kar raha hoon.", action
    words = len(text.split())
    kind = "sawaal" if text.strip().endswith("?") else "baat"
    return f"{name} (stand-in) ne {kind} suna: \"{text.strip()}\" ({words} shabd).", None


def write_text(system, text):
    """A plain text answer: the task line of the system prompt and the request, point by point."""
    task = re.split(r"(?<=[.!?])\s", (system or "").strip(), maxsplit=1)[0][:160]
    lines = [l.strip() for l in re.split(r"[\n;]", text) if l.strip()]
    body = "\n".join(f"- {l}" for l in lines) or "- (khali request)"
    return f"Stand-in jawab ({task})\n\nAapki request ke hisaab se:\n{body}\n\nKul {len(text.split())} shabd padhe."


def esc(s):
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace('"', "&quot;")


def site_html(brief):
    brief = re.sub(r"^\s*website brief:\s*", "", brief, flags=re.I).strip() or "My website"
    parts = [p.strip() for p in re.split(r"[,;.\n]", brief) if p.strip()]
    title = parts[0][:60]
    hue = int(hashlib.md5(brief.encode()).hexdigest()[:2], 16) * 360 // 256
    sections = "\n".join(f"<section><h2>{esc(p[:60])}</h2><p>{esc(title)}: {esc(p)}.</p></section>"
                         for p in (parts[1:] or parts))
    return ("<!DOCTYPE html>\n<html lang=\"en\"><head><meta charset=\"utf-8\">"
            "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
            f"<title>{esc(title)}</title><style>body{{margin:0;font-family:sans-serif;"
            f"background:hsl({hue},40%,96%);color:#222}}header{{padding:48px 20px;color:#fff;"
            f"background:linear-gradient(135deg,hsl({hue},70%,45%),hsl({(hue + 60) % 360},70%,45%))}}"
            "section{padding:20px;max-width:720px;margin:auto}</style></head>\n<body>"
            f"<header><h1>{esc(title)}</h1><p>{esc(brief)}</p></header>\n{sections}\n"
            "<footer style=\"text-align:center;padding:20px\">Made by the AI stand-in</footer>"
            "<script>document.querySelectorAll('section').forEach(s=>s.onclick=()=>s.classList.toggle('open'))"
            "</script></body></html>")


def pcm_for(text, voice="", rate=24000):
    """16-bit mono PCM: one tone per word (pitch from word and voice), length following the text."""
    out = array.array("h")
    base = 140 + int(hashlib.md5(voice.encode()).hexdigest()[:2], 16) // 2
    for word in text.split()[:400]:
        freq = base + int(hashlib.md5(word.encode()).hexdigest()[:2], 16)
        n = int(rate * 0.06 * min(len(word), 12))
        fade = max(1, min(n // 4, rate // 100))
        for i in range(n):
            env = min(1.0, i / fade, (n - i) / fade)
            out.append(int(8000 * env * math.sin(2 * math.pi * freq * i / rate)))
        out.extend([0] * int(rate * 0.08))
    if sys.byteorder == "big":
        out.byteswap()
    return out.tobytes()


def png_for(prompt, src=b""):
    """A 96x96 RGB PNG: a gradient whose colours come from the prompt (and the input image)."""
    h = hashlib.sha256(prompt.encode() + src).digest()
    w = ht = 96
    rows = bytearray()
    for y in range(ht):
        rows.append(0)
        for x in range(w):
            rows += bytes(((h[0] * (w - x) + h[3] * x) // w, (h[1] * (ht - y) + h[4] * y) // ht,
                           (h[2] + (x ^ y)) & 255))

    def chunk(tag, data):
        return struct.pack(">I", len(data)) + tag + data + struct.pack(">I", zlib.crc32(tag + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, ht, 8, 2, 0, 0, 0)) +
            chunk(b"IDAT", zlib.compress(bytes(rows))) + chunk(b"IEND", b""))


def image_size(data):
    """(width, height) of a PNG or JPEG, or None."""
    if data[:8] == b"\x89PNG\r\n\x1a\n" and len(data) >= 24:
        return struct.unpack(">II", data[16:24])
    if data[:2] == b"\xff\xd8":
        i = 2
        while i + 9 < len(data):
            if data[i] != 0xFF:
                i += 1
                continue
            marker = data[i + 1]
            seg = struct.unpack(">H", data[i + 2:i + 4])[0]
            if 0xC0 <= marker <= 0xCF and marker not in (0xC4, 0xC8, 0xCC):
                hh, ww = struct.unpack(">HH", data[i + 5:i + 9])
                return ww, hh
            i += 2 + seg
    return None


def understand(prompt, media):
    """Text about the attached media and the prompt."""
    lines = []
    for mime, data in media:
        size = image_size(data)
        dims = f"{size[0]}x{size[1]}, " if size else ""
        tone = sum(data[::max(1, len(data) // 256)]) // max(1, len(data[::max(1, len(data) // 256)]))
        lines.append(f"{mime} mila ({dims}{len(data)} bytes, ausat byte {tone}).")
    return " ".join(lines) + f" Sawaal: {prompt.strip()[:200]} -- stand-in ka jawab."


# ---------------------------------------------------------------- HTTP side

class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "ai-stub/1"

    def log_message(self, *args):
        pass

    def send_json(self, code, obj):
        body = json.dumps(obj).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def gemini_error(self, code, status, message):
        self.send_json(code, {"error": {"code": code, "message": message, "status": status}})

    def groq_error(self, code, message, kind):
        self.send_json(code, {"error": {"message": message, "type": "invalid_request_error", "code": kind}})

    def read_body(self):
        n = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(n) if n else b""
        try:
            return json.loads(raw or b"{}")
        except ValueError:
            return None

    def gemini_key_ok(self, query):
        key = (self.headers.get("x-goog-api-key") or query.get("key", [""])[0]).strip()
        if GEMINI_KEY.match(key):
            return True
        self.gemini_error(401, "UNAUTHENTICATED", "API key not valid. Please pass a valid API key.")
        return False

    def groq_key_ok(self):
        auth = self.headers.get("Authorization") or ""
        if GROQ_KEY.match(auth[7:].strip() if auth.startswith("Bearer ") else ""):
            return True
        self.groq_error(401, "Invalid API Key", "invalid_api_key")
        return False

    def do_GET(self):
        u = urlparse(self.path)
        q = parse_qs(u.query)
        if u.path == LIVE_PATH:
            return self.live(q)
        if u.path == "/v1beta/models":
            if not self.gemini_key_ok(q):
                return
            names = list(GEMINI_MODELS)
            start = int(q.get("pageToken", ["0"])[0] or 0)
            size = max(1, min(int(q.get("pageSize", ["50"])[0] or 50), 1000))
            page = names[start:start + size]
            out = {"models": [{"name": "models/" + n, "version": "001", "displayName": n,
                               "supportedGenerationMethods": GEMINI_MODELS[n][0]} for n in page]}
            if start + size < len(names):
                out["nextPageToken"] = str(start + size)
            return self.send_json(200, out)
        if u.path == "/openai/v1/models":
            if not self.groq_key_ok():
                return
            return self.send_json(200, {"object": "list", "data": [
                {"id": m, "object": "model", "created": 1700000000, "owned_by": "stand-in", "active": True}
                for m in GROQ_MODELS]})
        self.send_json(404, {"error": {"code": 404, "message": "Not found: " + u.path, "status": "NOT_FOUND"}})

    def do_POST(self):
        u = urlparse(self.path)
        m = re.match(r"^/v1beta/models/([^/:]+):generateContent$", u.path)
        if m:
            return self.generate(m.group(1), parse_qs(u.query))
        if u.path == "/openai/v1/chat/completions":
            return self.groq_chat()
        self.send_json(404, {"error": {"code": 404, "message": "Not found: " + u.path, "status": "NOT_FOUND"}})

    # ---- Gemini generateContent
    def generate(self, model, q):
        if not self.gemini_key_ok(q):
            return
        req = self.read_body()
        if req is None:
            return self.gemini_error(400, "INVALID_ARGUMENT", "Invalid JSON payload received.")
        if model not in GEMINI_MODELS or "generateContent" not in GEMINI_MODELS[model][0]:
            return self.gemini_error(404, "NOT_FOUND", f"models/{model} is not found for API version v1beta, "
                                                       "or is not supported for generateContent.")
        cfg = req.get("generationConfig") or {}
        wanted = {m.upper() for m in cfg.get("responseModalities") or ["TEXT"]}
        if not wanted <= GEMINI_MODELS[model][1]:
            return self.gemini_error(400, "INVALID_ARGUMENT", "The requested combination of response "
                                                              "modalities is not supported by the model.")
        system = " ".join(p.get("text", "") for p in (req.get("systemInstruction") or {}).get("parts", []))
        texts, media, last_user = [], [], ""
        for c in req.get("contents") or []:
            t = ""
            for p in c.get("parts") or []:
                t += p.get("text", "")
                inl = p.get("inline_data") or p.get("inlineData")
                if inl:
                    media.append((inl.get("mime_type") or inl.get("mimeType") or "?",
                                  base64.b64decode(inl.get("data") or "")))
            texts.append(t)
            if c.get("role", "user") == "user":
                last_user = t
        if not texts:
            return self.gemini_error(400, "INVALID_ARGUMENT", "* GenerateContentRequest.contents: contents is not specified")

        if "AUDIO" in wanted:
            voice = (((cfg.get("speechConfig") or {}).get("voiceConfig") or {})
                     .get("prebuiltVoiceConfig") or {}).get("voiceName", "")
            parts = [{"inlineData": {"mimeType": "audio/L16;codec=pcm;rate=24000",
                                     "data": base64.b64encode(pcm_for(last_user, voice)).decode()}}]
        elif "IMAGE" in wanted:
            src = media[0][1] if media else b""
            verb = "badli" if media else "banayi"
            parts = [{"text": f"Image {verb}: {last_user.strip()[:120]}"},
                     {"inlineData": {"mimeType": "image/png",
                                     "data": base64.b64encode(png_for(last_user, src)).decode()}}]
        else:
            parts = [{"text": self.text_answer(system, last_user, media,
                                               cfg.get("responseMimeType") == "application/json")}]
        self.send_json(200, {"candidates": [{"content": {"role": "model", "parts": parts},
                                             "finishReason": "STOP", "index": 0}],
                             "usageMetadata": {"promptTokenCount": sum(len(t.split()) for t in texts),
                                               "totalTokenCount": sum(len(t.split()) for t in texts)},
                             "modelVersion": model})

    @staticmethod
    def text_answer(system, last_user, media, as_json):
        if media:
            return understand(last_user, media)
        if "HTML" in system and last_user.lower().startswith("website brief:"):
            return site_html(last_user)
        if as_json:
            reply, action = chat_reply(system, last_user)
            return json.dumps({"reply": reply, "action": action}, ensure_ascii=False)
        return write_text(system, last_user)

    # ---- Groq chat/completions
    def groq_chat(self):
        if not self.groq_key_ok():
            return
        req = self.read_body()
        if req is None or not req.get("messages"):
            return self.groq_error(400, "'messages' : property 'messages' is missing", "invalid_request_error")
        model = req.get("model", "")
        if model not in GROQ_MODELS:
            return self.groq_error(404, f"The model `{model}` does not exist or you do not have access to it.",
                                   "model_not_found")
        msgs = req["messages"]
        system = " ".join(m.get("content", "") for m in msgs if m.get("role") == "system")
        users = [m.get("content", "") for m in msgs if m.get("role") == "user"]
        last_user = users[-1] if users else ""
        as_json = (req.get("response_format") or {}).get("type") == "json_object"
        text = self.text_answer(system, last_user, [], as_json)
        words = sum(len(str(m.get("content", "")).split()) for m in msgs)
        self.send_json(200, {"id": "chatcmpl-" + hashlib.md5(text.encode()).hexdigest()[:16],
                             "object": "chat.completion", "created": int(time.time()), "model": model,
                             "choices": [{"index": 0, "message": {"role": "assistant", "content": text},
                                          "finish_reason": "stop"}],
                             "usage": {"prompt_tokens": words, "completion_tokens": len(text.split()),
                                       "total_tokens": words + len(text.split())}})

    # ---- Gemini Live WebSocket
    def live(self, q):
        wkey = self.headers.get("Sec-WebSocket-Key")
        if (self.headers.get("Upgrade") or "").lower() != "websocket" or not wkey:
            return self.gemini_error(400, "INVALID_ARGUMENT", "WebSocket upgrade expected")
        if not self.gemini_key_ok(q):
            return
        accept = base64.b64encode(hashlib.sha1((wkey + WS_GUID).encode()).digest()).decode()
        self.send_response(101, "Switching Protocols")
        self.send_header("Upgrade", "websocket")
        self.send_header("Connection", "Upgrade")
        self.send_header("Sec-WebSocket-Accept", accept)
        self.end_headers()
        self.wfile.flush()
        self.close_connection = True
        LiveSession(self.rfile, self.wfile).run()


# ---------------------------------------------------------------- Live session

class LiveSession:
    """One BidiGenerateContent socket: setup, text and audio turns, tool calls, audio replies."""

    def __init__(self, rfile, wfile):
        self.rfile, self.wfile = rfile, wfile
        self.lock = threading.Lock()
        self.setup = None
        self.tools = set()
        self.voice = ""
        self.speech_ms = 0
        self.silence_ms = 0

    # frames
    def send_frame(self, opcode, payload):
        n = len(payload)
        head = bytes([0x80 | opcode])
        if n < 126:
            head += bytes([n])
        elif n < 65536:
            head += bytes([126]) + struct.pack(">H", n)
        else:
            head += bytes([127]) + struct.pack(">Q", n)
        with self.lock:
            self.wfile.write(head + payload)
            self.wfile.flush()

    def send(self, obj):
        self.send_frame(1, json.dumps(obj).encode())

    def close(self, code, reason):
        self.send_frame(8, struct.pack(">H", code) + reason.encode()[:120])

    def read_exact(self, n):
        data = self.rfile.read(n)
        if len(data) < n:
            raise EOFError
        return data

    def read_message(self):
        """(opcode, payload) of the next whole message; control frames come back on their own."""
        buf, first = b"", None
        while True:
            b0, b1 = self.read_exact(2)
            op, n = b0 & 0x0F, b1 & 0x7F
            if n == 126:
                n = struct.unpack(">H", self.read_exact(2))[0]
            elif n == 127:
                n = struct.unpack(">Q", self.read_exact(8))[0]
            mask = self.read_exact(4) if b1 & 0x80 else b"\0\0\0\0"
            data = bytes(c ^ mask[i % 4] for i, c in enumerate(self.read_exact(n)))
            if op >= 8:
                return op, data
            if first is None:
                first = op
            buf += data
            if b0 & 0x80:
                return first, buf

    def run(self):
        try:
            while True:
                op, data = self.read_message()
                if op == 8:
                    code = data[:2] if len(data) >= 2 else struct.pack(">H", 1000)
                    self.send_frame(8, code)
                    return
                if op == 9:
                    self.send_frame(10, data)
                    continue
                if op in (1, 2) and not self.on_message(data):
                    return
        except (EOFError, OSError, ValueError):
            return

    # protocol
    def on_message(self, data):
        """Handles one client message; False once the socket was closed from here."""
        try:
            msg = json.loads(data.decode("utf-8"))
        except ValueError:
            self.close(1007, "Invalid JSON payload received.")
            return False
        if "setup" in msg:
            s = msg["setup"] or {}
            name = (s.get("model") or "").removeprefix("models/")
            if "bidiGenerateContent" not in GEMINI_MODELS.get(name, ([], set()))[0]:
                self.close(1008, f"models/{name} is not found for API version v1beta, "
                                 "or is not supported for bidiGenerateContent.")
                return False
            self.setup = s
            self.voice = ((((s.get("generationConfig") or {}).get("speechConfig") or {})
                           .get("voiceConfig") or {}).get("prebuiltVoiceConfig") or {}).get("voiceName", "")
            for t in s.get("tools") or []:
                for f in t.get("functionDeclarations") or []:
                    self.tools.add(f.get("name"))
            self.send({"setupComplete": {}})
            return True
        if self.setup is None:
            self.close(1007, "The first message must be setup.")
            return False
        rt = msg.get("realtimeInput") or {}
        if rt.get("text"):
            self.turn(rt["text"])
        if rt.get("audio"):
            self.hear(base64.b64decode(rt["audio"].get("data") or ""))
        tr = msg.get("toolResponse")
        if tr:
            results = [str((r.get("response") or {}).get("result", "")) for r in tr.get("functionResponses") or []]
            self.speak("Ho gaya: " + "; ".join(results) if results else "Ho gaya.")
        return True

    def turn(self, text):
        """A user turn: a tool call when it asks for a declared action, else a spoken reply."""
        system = " ".join(p.get("text", "") for p in (self.setup.get("systemInstruction") or {}).get("parts", []))
        reply, action = chat_reply(system, text)
        if action and action["type"] in self.tools:
            args = {k: v for k, v in action.items() if k != "type"}
            cid = "call-" + hashlib.md5(text.encode()).hexdigest()[:8]
            self.send({"toolCall": {"functionCalls": [{"id": cid, "name": action["type"], "args": args}]}})
        else:
            self.speak(reply)

    def hear(self, pcm):
        """Simple voice activity: speech followed by 0.7 s of silence counts as one user turn."""
        samples = array.array("h")
        samples.frombytes(pcm[:len(pcm) // 2 * 2])
        if sys.byteorder == "big":
            samples.byteswap()
        if not samples:
            return
        ms = len(samples) * 1000 // 16000
        rms = math.sqrt(sum(s * s for s in samples) / len(samples))
        if rms > 500:
            self.speech_ms += ms
            self.silence_ms = 0
        elif self.speech_ms:
            self.silence_ms += ms
            if self.silence_ms >= 700:
                said = f"(awaaz {self.speech_ms / 1000:.1f} sec)"
                self.speech_ms = self.silence_ms = 0
                self.send({"serverContent": {"inputTranscription": {"text": said}}})
                self.speak(f"Maine {said} suni, stand-in ka jawab.")

    def speak(self, text):
        """Audio in half-second chunks, then its transcript and the end of the turn."""
        pcm = pcm_for(text, self.voice)
        step = 24000
        for i in range(0, len(pcm), step):
            self.send({"serverContent": {"modelTurn": {"parts": [{"inlineData": {
                "mimeType": "audio/pcm;rate=24000", "data": base64.b64encode(pcm[i:i + step]).decode()}}]}}})
        self.send({"serverContent": {"outputTranscription": {"text": text}}})
        self.send({"serverContent": {"generationComplete": True}})
        self.send({"serverContent": {"turnComplete": True}})


def main():
    ap = argparse.ArgumentParser(description="Stand-in for the Gemini and Groq APIs (not the real services).")
    ap.add_argument("--port", type=int, required=True)
    args = ap.parse_args()
    ThreadingHTTPServer.daemon_threads = True
    srv = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("ready", flush=True)
    srv.serve_forever()


if __name__ == "__main__":
    main()
