{
  "songAirRefresh": 30,
  "station": {
    "id": 1, "title": "Ritmo 80", "description": "The eighties, all day", "stationType": "RADIO",
    "stream": "http://127.0.0.1:8000/stream.wav", "streamHd": "http://127.0.0.1:8000/stream-hd.wav",
    "songOnair": "songonair.json", "image": "http://127.0.0.1:8000/logo.png"
  },
  "menu": {
    "items": [
      { "menuType": "ALTERNATIVE", "apiURL": "default_main_screen.json" },
      { "menuType": "PODCAST", "apiURL": "podcasts.json" }
    ]
  }
}
